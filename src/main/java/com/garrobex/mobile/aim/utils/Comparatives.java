/*
 * Holds Comparator classes for sorting user entries. Each one places null entries after non-null
 * ones and treats two nulls as equal. They differ in what ranks next: an IMServ flag, the small
 * presence icon resource, or whether a label starts with a letter. Ties fall back to
 * case-insensitive label or AIM id text.
 */
package com.garrobex.mobile.aim.utils;

import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.ui.data.UserProxy;

import java.util.Comparator;

public class Comparatives
{
	/**
	 * Sorts IMServ entries first, then by presence (available, away, rest), then by label.
	 */
	public static class UserProxyPresenceNameComparable implements Comparator<UserProxy>
	{
		@Override
		public int compare(UserProxy user1, UserProxy user2)
		{
			int returnval = 0;
			
			// Both null leaves the result at 0; otherwise a single null sorts last.
			if (!(user1 == null && user2 == null))
			{
				if (user1 == null)
				{
					returnval = 1;
				}
				else if (user2 == null)
				{
					returnval = -1;
				}
				else if (user1.isIMServ())
				{
					// IMServ entries sort ahead of all others; two IMServ entries fall back to
					// label order.
					if (!user2.isIMServ())
					{
						returnval = -1;
					}
					else
					{
						returnval = user1.getLabel().compareToIgnoreCase(user2.getLabel());
					}
				}
				else if (user2.isIMServ())
				{
					returnval = 1;
				}
				else
				{
					// Presence is ranked by comparing the icon resource ids returned for each
					// user, giving available before away before any other icon.
					int presence1 = user1.getPresenceIconSmall(false);
					int presence2 = user2.getPresenceIconSmall(false);
					
					switch (presence1)
					{
						case R.drawable.status_available:
							// For example, available against away gives -1, so the available user
							// sorts first; available against available compares labels, so "bob"
							// sorts before "Carol".
							returnval = presence2 == R.drawable.status_available
										? user1.getLabel().compareToIgnoreCase(user2.getLabel()) : -1;
							break;
						
						case R.drawable.status_away:
							// Available presence is sorted before
							returnval = presence2 == R.drawable.status_available ? 1
										// Equal presence is sorted alphabetically
									: presence2 == R.drawable.status_away ? user1.getLabel().compareToIgnoreCase(user2.getLabel())
											// All the rest are sorted below
											: -1;
							break;
						
						// Two users whose icons are neither available nor away are ordered only by
						// label.
						default:
							// Available and away presence are sorted before
							returnval = presence2 == R.drawable.status_available ? 1
										// Other presences are sorted alphabetically
									: presence2 == R.drawable.status_away ? 1 : user1.getLabel().compareToIgnoreCase(user2.getLabel());
							break;
					}
				}
			}
			return returnval;
		}
	}
	
	/**
	 * Sorts labels starting with a letter first; others are ordered by AIM id.
	 */
	public static class UserProxyLabelOnlyComparable implements Comparator<UserProxy>
	{
		@Override
		public int compare(UserProxy user1, UserProxy user2)
		{
			int returnval = 0;
			if (!(user1 == null && user2 == null))
			{
				if (user1 == null)
				{
					returnval = 1;
				}
				else if (user2 == null)
				{
					returnval = -1;
				}
				else
				{
					// Only the first character of each label decides the group; labels starting
					// with a letter come before all others.
					char label1 = user1.getLabel().charAt(0);
					char label2 = user2.getLabel().charAt(0);
					
					if (!Character.isLetter(label1) && !Character.isLetter(label2))
					{
						// When neither label starts with a letter, AIM ids rather than labels set
						// the order, so labels "#1" and "2x" compare by id.
						returnval = user1.getAimId().compareToIgnoreCase(user2.getAimId());
					}
					else if (!Character.isLetter(label1))
					{
						returnval = 1;
					}
					else if (!Character.isLetter(label2))
					{
						returnval = -1;
					}
					else
					{
						returnval = user1.getLabel().compareToIgnoreCase(user2.getLabel());
					}
				}
			}
			return returnval;
		}
	}
	
	/**
	 * Sorts labels starting with a letter first; others are ordered by AIM id.
	 */
	public static class UserComparable implements Comparator<User>
	{
		@Override
		public int compare(User user1, User user2)
		{
			int returnval = 0;
			if (!(user1 == null && user2 == null))
			{
				if (user1 == null)
				{
					returnval = 1;
				}
				else if (user2 == null)
				{
					returnval = -1;
				}
				else
				{
					// Mirrors the proxy label comparator step for step, reading label and AIM id
					// from User instead of UserProxy.
					char label1 = user1.getLabel().charAt(0);
					char label2 = user2.getLabel().charAt(0);
					
					if (!Character.isLetter(label1) && !Character.isLetter(label2))
					{
						returnval = user1.getAimId().compareToIgnoreCase(user2.getAimId());
					}
					else if (!Character.isLetter(label1))
					{
						returnval = 1;
					}
					else if (!Character.isLetter(label2))
					{
						returnval = -1;
					}
					else
					{
						returnval = user1.getLabel().compareToIgnoreCase(user2.getLabel());
					}
				}
			}
			return returnval;
		}
	}
	
	/**
	 * Sorts IMServ entries first, then by label.
	 */
	public static class UserProxyComparable implements Comparator<UserProxy>
	{
		@Override
		public int compare(UserProxy user1, UserProxy user2)
		{
			int returnval = 0;
			
			if (user1 == null && user2 == null)
			{
				returnval = 0;
			}
			else if (user1 == null)
			{
				returnval = 1;
			}
			else if (user2 == null)
			{
				returnval = -1;
			}
			else if (user1.isIMServ())
			{
				if (user2.isIMServ())
				{
					returnval = user1.getLabel().compareToIgnoreCase(user2.getLabel());
				}
				else
				{
					returnval = -1;
				}
			}
			else if (user2.isIMServ())
			{
				returnval = 1;
			}
			else
			{
				// Non-IMServ entries ignore presence entirely and are ordered by label alone,
				// ignoring case.
				returnval = user1.getLabel().compareToIgnoreCase(user2.getLabel());
			}
			
			return returnval;
		}
	}
}
