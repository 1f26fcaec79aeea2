/*
 * Declares no members, so implementing it places no obligations on a class.
 */
package com.daldevex.fit.fcmobile.application;

public interface ISelectorT
{
    
    
}
