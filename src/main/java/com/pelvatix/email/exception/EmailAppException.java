/*
 * Exception for application-level failures that carries a server error code and an optional server
 * message. getErrorMsg prefers that message and otherwise turns known codes into localized
 * strings, falling back to the base class's generic text.
 */
package com.pelvatix.email.exception;

import android.content.Context;
import android.text.TextUtils;

import com.pelvatix.email.EmailConstants;
import com.pelvatix.oxygen.R;

public class EmailAppException extends EmailException
{
	private static final long serialVersionUID = 1L;
	
	public EmailAppException(int errorCode,String errorMsg) {
		this.errorCode=errorCode;
		this.errorMessage=errorMsg;		
	}
	@Override
	public String getErrorMsg(Context context){
		String message="";
		// A message given at construction wins, and no resource lookup happens.
		if(!TextUtils.isEmpty(errorMessage)){
			message=errorMessage;
		}
		else{
			// The generic text is stored first so that an unmapped code still gets a message. The
			// result stays in errorMessage, so a later call takes the first branch and returns it
			// as is.
			errorMessage=super.getErrorMsg(context);
			
			// Example: code 1004 with an empty message yields USER_NOT_FOUND_IN_LDAP; 1001 and
			// 1010 share the unknown-auth text.
			switch (errorCode) {
				
			case EmailConstants.USERID_NOT_FOUND_IN_HEADER:
				errorMessage=context.getString(R.string.ERROR_GENERAL_EXCP);
			break;
				
			case EmailConstants.USER_NOT_FOUND_IN_LDAP:
				errorMessage=context.getString(R.string.USER_NOT_FOUND_IN_LDAP);
			break;
				
			case EmailConstants.USER_ACCOUNT_UNDER_MAINTENANCE:
				errorMessage=context.getString(R.string.USER_ACCOUNT_UNDER_MAINTENANCE);
			break;
				
			case EmailConstants.USER_ACCOUNT_LOCKED:
				errorMessage=context.getString(R.string.USER_ACCOUNT_LOCKED);
			break;
				
			case EmailConstants.USER_ACCOUNT_SUSPENDED:
				errorMessage=context.getString(R.string.USER_ACCOUNT_SUSPENDED);
			break;
				
			case EmailConstants.CLIENT_IP_MARKED_AS_SPAM:
				errorMessage=context.getString(R.string.CLIENT_IP_MARKED_AS_SPAM);
			break;
				
			case EmailConstants.AKAMAI_VALIDATION_FAILED:
			case EmailConstants.UNKNOWN_AUTH_ERROR:
				errorMessage=context.getString(R.string.UNKNOWN_AUTH_ERROR);
			break;
			case EmailConstants.USER_ACCOUNT_NOT_EXIST:
				errorMessage=context.getString(R.string.USER_ACCOUNT_NOT_EXIST);
			break;
			default:
				
				break;
			}
			message=errorMessage;
		}
		return message;
	}

}
