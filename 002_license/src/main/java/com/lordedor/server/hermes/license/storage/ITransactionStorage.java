/*
 * Contract for reading and writing a single ITransaction, implemented by the gzip file store.
 */
package com.lordedor.server.hermes.license.storage;

import com.lordedor.server.hermes.license.ITransaction;
import com.lordedor.server.hermes.license.decoder.LicenseException;

import java.io.IOException;

public interface ITransactionStorage {

	ITransaction read() throws IOException, LicenseException;

	void write(ITransaction tran) throws IOException;

}
