/*
 * Routes the root and the /manage, /license and /setting page paths to /index.html so the front
 * end loads.
 */
package com.lordedor.webhwp.ctrladmin.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/")
@Controller
public class FrontController {

	@RequestMapping({"/",
		"/manage/*",
		"/license",
		"/setting",
		"/setting/*"})
	public String rewrite() {
		return "/index.html";
	}
}
