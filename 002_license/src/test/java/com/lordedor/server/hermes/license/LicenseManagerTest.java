package com.lordedor.server.hermes.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordedor.server.hermes.license.decoder.io.LicenseDataWriter;
import com.lordedor.server.hermes.license.storage.FileLicenseStorage;
import com.lordedor.server.hermes.license.storage.FileTransactionStorage;
import com.lordedor.server.hermes.license.validator.LicenseIpValidator;
import com.lordedor.server.hermes.license.validator.LicenseMacValidator;
import com.lordedor.server.hermes.license.validator.LicenseProductValidator;
import com.lordedor.server.hermes.license.validator.LicenseUTCExpireDateValidator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest {

	@TempDir
	Path dir;

	private static LicenseManager manager(File file) {
		LicenseManager manager = LicenseManager.getInstance();
		manager.addValidator(new LicenseProductValidator("WebHwpCtrl"));
		manager.addValidator(new LicenseUTCExpireDateValidator());
		manager.addValidator(new LicenseMacValidator());
		manager.addStorage(new FileLicenseStorage(file));
		manager.load();
		return manager;
	}

	@Test
	void refusesMissingEmptyAndGarbageLicenceFiles() throws Exception {
		File empty = Files.createFile(dir.resolve("empty.dat")).toFile();
		File garbage = dir.resolve("garbage.dat").toFile();
		LicenseDataWriter writer = new LicenseDataWriter(new GZIPOutputStream(new FileOutputStream(garbage)));
		writer.writeString("not a licence code");
		writer.closeQuietly();

		for (File file : new File[] { dir.resolve("missing.dat").toFile(), empty, garbage }) {
			LicenseManager manager = manager(file);
			assertNull(manager.getLicense());
			LicenseValidatorException e = assertThrows(LicenseValidatorException.class, manager::validate);
			assertEquals(LicenseValidatorException.LICENSE_ERROR, e.getErrorCode());
			assertFalse(manager.isValid());
		}
		LicenseValidatorException e = assertThrows(LicenseValidatorException.class,
				() -> LicenseManager.getInstance(garbage, true).install("not a licence code"));
		assertEquals(LicenseValidatorException.LICENSE_ERROR, e.getErrorCode());
	}

	@Test
	void transactionsCountToTheLimitAndSurviveSaveAndLoad() throws Exception {
		File file = dir.resolve("transaction.dat").toFile();
		new FileTransactionStorage(file).write(new Transaction(3, -1, -1));

		TransactionManager manager = new TransactionManager();
		manager.addStorage(new FileTransactionStorage(file));
		assertThrows(LicenseValidatorException.class, manager::validate);
		manager.load();
		manager.addTransaction();
		manager.addTransaction();
		assertTrue(manager.isValid());

		TransactionManager reloaded = new TransactionManager();
		reloaded.addStorage(new FileTransactionStorage(file));
		reloaded.load();
		assertEquals(2, reloaded.getTransaction().getDailyCount());
		reloaded.addTransaction();
		LicenseValidatorException e = assertThrows(LicenseValidatorException.class, reloaded::validate);
		assertEquals(LicenseValidatorException.LICENSE_TRANSACTION_LIMIT_ERROR, e.getErrorCode());
	}

	private static String ipCommand(String ip, String range) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			LicenseIpValidator.main(new String[] { ip, range });
		} finally {
			System.setOut(out);
		}
		return buffer.toString("UTF-8").trim();
	}

	@Test
	void ipRangeRulesThroughTheCommandLine() throws Exception {
		assertEquals("10.1.2.7 is in 10.1.2.* : true", ipCommand("10.1.2.7", "10.1.2.*"));
		assertEquals("10.1.3.7 is in 10.1.2.* : false", ipCommand("10.1.3.7", "10.1.2.*"));
		assertEquals("10.1.200.9 is in 10.1.*.* : true", ipCommand("10.1.200.9", "10.1.*.*"));
		assertEquals("10.2.0.1 is in 10.1.*.* : false", ipCommand("10.2.0.1", "10.1.*.*"));
		assertEquals("10.1.5.1 is in 10.1.2.1~10.1.9.9 : true", ipCommand("10.1.5.1", "10.1.2.1~10.1.9.9"));
		assertEquals("10.1.9.10 is in 10.1.2.1~10.1.9.9 : false", ipCommand("10.1.9.10", "10.1.2.1~10.1.9.9"));
	}
}
