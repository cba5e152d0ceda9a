/*
 * Maps one response element from XML with the Simple framework: a required href, a list of
 * Propstat entries, and an optional status, error and description. getHref and getPropstats create
 * an empty value on first use, so callers never get null from them even when nothing was set.
 */
package de.ralrenor.sardine.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class Response {
	@Element
	protected String href;
	/**
	 * With inline=true each propstat element sits directly inside the response, with no wrapping
	 * list element around them.
	 */
	@ElementList(inline=true)
	protected List<Propstat> propstats;
	@Element(required=false)
    protected String status;
    @Element(required=false)
    protected Error error;
    @Element(required=false)
    protected String responsedescription;

    public String getHref()
    {
        if (href == null) {
            href = new String();
        }
        return href;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String value)
    {
        status = value;
    }

    public List<Propstat> getPropstats()
    {
        if (propstats == null) {
            propstats = new ArrayList<Propstat>();
        }
        return propstats;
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
