package com.kakao.selka.encoder;

/**
 * 안드로이드 기기가 인코딩하기 적합하지 않은 코덱 포맷을 지원할 때 발생한다. 이 예외가 발생하는 경우,
 * 기기에서는 서비스를 제공할 수 없다.
 */
public class CodecCapabilityException extends Exception {
    /**
     * detailMessage carries the reason, such as the unsupported mime type or color format.
     */
    public CodecCapabilityException(String detailMessage) {
        super(detailMessage);
    }
}
