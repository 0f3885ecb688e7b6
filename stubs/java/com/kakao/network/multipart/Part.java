/* Stand-in for the Kakao SDK network layer (not served): one part of a multipart request body. */
package com.kakao.network.multipart;

public interface Part {
}
