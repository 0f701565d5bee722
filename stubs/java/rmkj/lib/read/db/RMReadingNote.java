// Stand-in for the reading engine's RMReadingNote (not the library): a note or bookmark row.
package rmkj.lib.read.db;

public class RMReadingNote {
	public String noteID;
	public String bookKey;
	/** yyyy-MM-dd HH:mm:ss */
	public String createDate;
	public String selectText;
	public String noteText;
	/** Book name, cover path and author. */
	public String object;
	public String object1;
	public String object2;
	/** Chapter and character range in the chapter's text; a bookmark keeps its page's start. */
	public int spineIndex;
	public int start;
	public int end;
}
