/*
 * Pairs a font record with a boolean status flag, with Lombok-generated accessors and
 * constructors.
 */
package com.lordedor.webhwp.ctrladmin.service;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CustomFontInfoStatusDTO {
	private CustomFontInfoVO font;
	private boolean status;
}
