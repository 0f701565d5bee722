// Stand-in for the reading engine's PRMException (not the library): an EPUB that is malformed or unsupported.
package rmkj.lib.exception;

public class PRMException extends Exception {
	public PRMException(String message) {
		super(message);
	}
}
