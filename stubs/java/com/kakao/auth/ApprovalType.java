/* Stand-in for the Kakao sign-in SDK (not served): how the app is approved for sign-in. */
package com.kakao.auth;

public enum ApprovalType {
    INDIVIDUAL,
    PROJECT
}
