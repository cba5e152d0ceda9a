/*
 * One list entry; scanDirectory leaves the name empty for folders.
 */
package kr.co.lantavio.mbox;

import java.util.Date;

class MediaInfo {
	String path;
	String name;
	Date creation;
	Date modification;
	int length;
}
