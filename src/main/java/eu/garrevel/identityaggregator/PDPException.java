/*
 * Checked exception for failed policy evaluation; InternalPDP wraps trust manager failures in it.
 */
package eu.garrevel.identityaggregator;

public class PDPException extends Exception {

	public PDPException(){super();}
	public PDPException(String mss){super(mss);}
	public PDPException(Throwable cause){super(cause);}
	public PDPException(String msg, Throwable cause){super(msg, cause);}

}
