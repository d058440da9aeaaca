/*
 * Defines the property keys of a decoded license, the fixed codes stored under some of them, and a
 * read-only view of the result. A decoded license is a flat map from string keys to string values.
 * The constants name those keys and the codes that may appear as values. REQUIRED_PARAMETERS lists
 * the keys that must be present with a non-empty value.
 */
package com.lordedor.server.hermes.license.decoder;

import java.util.Set;

public interface ILicenseInfos {

	String LICENSE_ID = "license.id";
	String LICENSE_TYPE = "license.type";
	/**
	 * 라이센스 Type 값
	 */
	String LICENSE_TYPE_VALUE_TRIAL = "Trial";
	String LICENSE_TYPE_VALUE_STANDARD = "Standard";
	String LICENSE_TYPE_VALUE_AMI = "AMI";
	String LICENSE_TYPE_VALUE_AMI_BYOL = "AMI_BYOL";

	String LICENSE_VERSION = "license.version";


	String LICENSE_COPYRIGHT = "license.copyright";

	String TRANSACTION_DAY = "transaction.day";
	String TRANSACTION_MONTH = "transaction.month";
	String TRANSACTION_YEAR = "transaction.year";

	/**
	 * These three keys use the prefix contraint. while CONSTRAINT_DOMAIN and the keys further down
	 * use constraint.; lookups match the exact strings.
	 */
	String CONSTRAINT_CPU = "contraint.cpu";
	String CONSTRAINT_IP = "contraint.ip";
	String CONSTRAINT_MAC = "contraint.mac";
	String CONSTRAINT_DOMAIN = "constraint.domain";

	String DATE_ISSUED = "date.issue";
	String DATE_EXPIRED = "date.expired";

	String CONSTRAINT_FILTER = "constraint.filter";
	String CONSTRAINT_REQUEST = "constraint.request";
	String CONSTRAINT_FUNCTION = "constraint.function";
	String CONSTRAINT_OUTPUT = "constraint.output";

	/**
	 * Constraint Value
	 */
	String FILTER_VALUE_ALL = "Y";
	String FILTER_VALUE_TFO = "T";
	String FILTER_VALUE_HNC = "H";
	String FILTER_VALUE_NONE = "N";

	String CONVERSION_VALUE = "C";
	String OLE_SERVER_VALUE = "S";
	String CONTROL_VALUE = "M";

	String FILTER_VALUE_DEPRECATED_ALL = "A";

	String OUTPUT_VALUE_HTML = "H";
	String OUTPUT_VALUE_IMAGE = "I";
	String OUTPUT_VALUE_PDF = "P";
	String OUTPUT_VALUE_TEXT = "T";
	String OUTPUT_VALUE_HWP = "W";
	/**
	 * Joins every single-letter output code above: H, I, P, T and W.
	 */
	String OUTPUT_VALUE_ALL = "HIPTW";

	String PRODUCT_NAME = "product.name";
	String PRODUCT_TYPE = "product.type";
	String PRODUCT_KEY = "product.key";
	/**
	 * 제품 Type 값
	 */
	String PRODUCT_TYPE_VALUE_SERVICE = "Service";
	String PRODUCT_TYPE_VALUE_RETAIL = "Retail";
	String PRODUCT_TYPE_VALUE_CUSTOM = "Custom";
	String PRODUCT_TYPE_VALUE_SDK = "SDK";

	String PRODUCT_VERSION = "product.version";

	String USER_NAME = "user.name";
	String COMPANY_NAME = "company.name";
	String COMPANY_BUSINESS_NUMBER = "client.business.number";
	String CLIENT_TYPE = "client.type";
	String CLIENT_TYPE_VALUE_COMPANY ="Enterprise";
	String CLIENT_TYPE_VALUE_PUBLIC ="Public";
	String CLIENT_TYPE_VALUE_OVERSEA ="Oversea";
	/**
	 * 필요한 파라미터:
	 * 라이센스 아이디, 라이센스 타입, 라이센스 버전, 발급일, 제품이름, 제품타입, 제품버전, 유저이름
	 */
	String[] REQUIRED_PARAMETERS = {LICENSE_ID, LICENSE_TYPE, LICENSE_VERSION, DATE_ISSUED ,PRODUCT_NAME, PRODUCT_TYPE, PRODUCT_VERSION,USER_NAME};

	/**
	 * Keys present in the decoded license.
	 */
	Set<String> getKeys();

	/**
	 * In LicenseInfos this returns null when the key is absent.
	 */
	String getValue(String name);

	/**
	 * Returns a new instance holding the same entries.
	 */
	ILicenseInfos copy();
}
