/*
 * Holds one member entry built by IMServMembersList: the member id, member type and inviter as
 * strings, plus a boxed Boolean owner-transfer flag. The strings are null when their JSON keys are
 * absent.
 */
package com.garrobex.mobile.aim.data;

public class IMServMember
{

	private String	mMember;

	private String	mMemberType;

	private String	mInviter;

	private Boolean	mOwnerTransferInvited;

	public String getMember()
	{
		return mMember;
	}

	public void setMember(String mMember)
	{
		this.mMember = mMember;
	}

	public String getMemberType()
	{
		return mMemberType;
	}

	public void setMemberType(String mMemberType)
	{
		this.mMemberType = mMemberType;
	}

	public String getInviter()
	{
		return mInviter;
	}

	public void setInviter(String mInviter)
	{
		this.mInviter = mInviter;
	}

	public Boolean getOwnerTransferInvited()
	{
		return mOwnerTransferInvited;
	}

	public void setOwnerTransferInvited(Boolean mOwnerTransferInvited)
	{
		this.mOwnerTransferInvited = mOwnerTransferInvited;
	}

}
