/*
 * Holds one security question's id and label; the package-private constructor means only the
 * registration package builds them.
 */
package com.garrobex.mobile.core.registration;

/**
 * One account security question as GetASQRequest delivers it: the id sent back with the answer and
 * the label shown to the user.
 */
public class AOLSecurityQuestion
{
	public String id;
	public String label;

	AOLSecurityQuestion(String id, String label)
	{
		this.id = id;
		this.label = label;
	}
}
