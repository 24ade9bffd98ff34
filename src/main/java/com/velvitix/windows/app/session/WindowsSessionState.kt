/*
 * Holds session details; it counts as logged in only when both token and user ID are non-blank.
 */
package com.velvitix.windows.app.session

data class WindowsSessionState(val token:String?=null,val userId:String?=null,val phoneMasked:String?=null,val expiresAtMs:Long?=null,val lastLoginAtMs:Long?=null,val tokenCredentialAccount:String?=null){val isLoggedIn:Boolean get()=!token.isNullOrBlank()&&!userId.isNullOrBlank()}
