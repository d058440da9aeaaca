/*
 * Paging and sorting parameters bound from JSON, ignoring unknown fields. Defaults are page 0, 5
 * rows per page, ascending by "no".
 */
package com.lordedor.webhwp.ctrladmin.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaginationVO {

    private int pagingStart;
    private int pagingLength;
    private int rowsPerPage = 5;
    private int page = 0;
    private String orderDir = "asc";
    private String orderColumn = "no";

    private int totalCnt = 0;

    public PaginationVO() {
        rowsPerPage = 5;
        pagingStart = 0;
        pagingLength = 5;
        orderDir = "asc";
        orderColumn = "no";
    }

    /**
     * pagingLength ends up as an exclusive end index capped at totalCnt, not a count. For example,
     * page 2, 5 rows and totalCnt 12 give start 10 and length 12. totalCnt must be set first,
     * because with its default of 0 the length is 0.
     */
    public void calculateRange() {
        this.pagingStart = this.page * this.rowsPerPage;
        this.pagingLength = Math.min(pagingStart + rowsPerPage, totalCnt);
    }
}
