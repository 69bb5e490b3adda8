/*
 * Email and password body for userRegister; it has the same keys as LoginParam but is posted to
 * sign_up.
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

/**
 * FileName: RegisterParam
 */
public class RegisterParam {

    @SerializedName(value = "email")
    public String email;
    @SerializedName(value = "password")
    public String password;

}
