/*
 * Contract for turning a license string into decoded key-value license infos.
 */
package com.lordedor.server.hermes.license.decoder;

public interface ILicenseDecoder {

	ILicenseInfos decode(String license) throws Exception;

}
