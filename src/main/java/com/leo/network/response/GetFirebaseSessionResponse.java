/*
 * Has no fields, so it keeps nothing of the reply.
 */
package com.leo.network.response;

public class GetFirebaseSessionResponse {
}
