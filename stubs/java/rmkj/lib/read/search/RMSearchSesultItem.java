// Stand-in for the reading engine's RMSearchSesultItem (not the library): one hit of a full-text search.
package rmkj.lib.read.search;

import java.io.Serializable;

public class RMSearchSesultItem implements Serializable {
	public String keyword;
	public int spineIndex;
	/** The n-th hit inside the chapter, from 0. */
	public int indexInSpine;
	/** The text around the hit. */
	public String text;
}
