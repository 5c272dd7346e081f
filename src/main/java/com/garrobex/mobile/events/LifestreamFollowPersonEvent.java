/*
 * Reports the outcome of following or unfollowing a person, carrying the name and the friendly
 * name. The type constant tells which operation the event answers.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.aim.events.BaseEvent;

public class LifestreamFollowPersonEvent extends BaseEvent
{
   public static final String FOLLOW_PERSON_RESULT     = "followPersonResult";
   public static final String UNFOLLOW_PERSON_RESULT   = "unfollowPersonResult";
   private boolean mSucceeded;
   private String  mName;
   private String  mFriendlyName;
   
   /**
    * Every field is set only here, and no setters exist, so the values cannot change after
    * construction.
    */
   public LifestreamFollowPersonEvent(String type, boolean succeeeded, String name, String firendlyName)
   {
       super(type);
       mSucceeded = succeeeded;
       mName = name;
       mFriendlyName = firendlyName;
   }

   public boolean getSucceeded()
   {
       return mSucceeded;
   }
   
   public String getName() 
   {
      return mName;
   }

   public String getFriendlyName() 
   {
      return mFriendlyName;
   }

}
