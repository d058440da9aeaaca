package com.lordedor.webhwp.ctrladmin.service;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ApiResponse<T> {
    private List<T> list;
    private PaginationVO pagination;
}
