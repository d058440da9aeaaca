/*
 * License details mapped to JSON with upper-camel-case names such as ProductName, leaving null
 * fields out.
 */
package com.lordedor.webhwpctrl.util.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class LicenseInfo {
	private String version;
	private String productName;
	private String companyName;
	private String startDate;
	private String expireDate;
	private String macAddress;

	/**
	 * Left out of JSON, so a deserialized instance starts as false until code sets it, yet the
	 * flag still counts in equals, hashCode and toString.
	 */
	@JsonIgnore
	private boolean isValid = false;
}
