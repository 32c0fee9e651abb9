package hk.zalnovan.komicareader.board;

import java.io.Serializable;

/**
 * Names of the hidden form fields used for spam protection
 */
public final class FormFieldNames implements Serializable {

	
	/**
	 * Just to make Java compiler happy.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Use default ones
	 */
	public FormFieldNames(){
		//Do nothing, just use the default ones
	}
	
	/**
	 * Construct from an array of the four field names
	 */
	public FormFieldNames(String[] a){
		// The array needs at least four entries, in the order name, email, title, content.
		name=a[0];
		email=a[1];
		title=a[2];
		content=a[3];
	}
	
	/**
	 * These defaults apply when the no-argument constructor is used.
	 */
	public String name="bvUFbdrIC";
	public String email="ObHGyhdTR";
	public String title="SJBgiFbhj";
	public String content="pOBvrtyJK";
	
}
