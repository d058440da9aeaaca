package com.lordedor.webhwp.ctrladmin.service;

import org.springframework.stereotype.Component;

/**
 * 폰트 리소스 적재 상태 관리
 * - INITIALIZING : 폰트 리소스 적재 전
 * - AVAILABLE    : 폰트 리소스 정상 적재 완료
 * - UNAVAILABLE  : 폰트 리소스 적재 실패
 */
@Component
public class FontResourceStatus {

    public enum Status { INITIALIZING, AVAILABLE, UNAVAILABLE }

    /**
     * volatile lets request threads see a status set by the loading thread. Any transition is
     * allowed, including leaving AVAILABLE.
     */
    private volatile Status status = Status.INITIALIZING;

    public Status getStatus() {
        return status;
    }

    public void markAvailable() {
        this.status = Status.AVAILABLE;
    }

    public void markUnavailable() {
        this.status = Status.UNAVAILABLE;
    }

    /**
     * INITIALIZING is not counted as unavailable.
     */
    public boolean isUnavailable() {
        return status == Status.UNAVAILABLE;
    }
}
