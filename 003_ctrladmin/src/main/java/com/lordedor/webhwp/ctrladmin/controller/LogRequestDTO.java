package com.lordedor.webhwp.ctrladmin.controller;

import com.lordedor.webhwp.ctrladmin.service.ServerInfoVO;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LogRequestDTO {
    private ServerInfoVO serverInfo;
    private List<String> filePaths;
}
