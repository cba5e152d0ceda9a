/*
 * Holds one propstat entry read from XML by the Simple framework: a Prop from the sardine model, a
 * status string, an error and a response description. Every element is optional, so any one that
 * is missing from the XML stays null.
 */
package de.ralrenor.sardine.model;

import com.github.sardine.model.Prop;

import org.simpleframework.xml.Element;

public class Propstat
{

    @Element(required=false)
    protected Prop prop;
    @Element(required=false)
    protected String status;
    @Element(required=false)
    protected Error error;
    @Element(required=false)
    protected String responsedescription;

    public Prop getProp()
    {
        return prop;
    }

    public void setProp(Prop value)
    {
        prop = value;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String value)
    {
        status = value;
    }

    public Error getError()
    {
        return error;
    }

    public void setError(Error value)
    {
        error = value;
    }

    public String getResponsedescription()
    {
        return responsedescription;
    }

    public void setResponsedescription(String value)
    {
        responsedescription = value;
    }
}
