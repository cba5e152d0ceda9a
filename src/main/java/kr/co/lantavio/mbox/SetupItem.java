/*
 * One setup row: a label, its shown value, an icon id and whether the value is masked, which
 * starts false.
 */
package kr.co.lantavio.mbox;

public class SetupItem {

	public int icon_id;
	public String name;
	public String value;
	public boolean isSecret;

	public SetupItem(int icon_id, String name, String value) {
		super();
		this.icon_id = icon_id;
		this.name = name;
		this.value = value;
	}
}
