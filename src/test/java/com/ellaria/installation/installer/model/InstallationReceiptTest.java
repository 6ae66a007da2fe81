package com.ellaria.installation.installer.model;

import static org.junit.Assert.assertEquals;

import com.ellaria.installation.installer.model.receipts.FileReceipt;
import com.ellaria.installation.installer.model.receipts.InstallationReceipt;
import com.ellaria.installation.installer.model.receipts.ReceiptFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;

public class InstallationReceiptTest {

  @Test
  public void receiptWrittenIsReadBack() throws Exception {
    ReceiptFactory factory = new ReceiptFactory();
    InstallationReceipt r = factory.createInstallationReceipt();
    ModelUtilities.addProperty(r, ModelUtilities.RECEIPT_VERSION, "1.2.3.4");
    ModelUtilities.addProperty(r, ModelUtilities.RECEIPT_IS_BASE, "true");
    FileReceipt fr = factory.createFileReceipt();
    fr.setFilename("bin/tool");
    r.getFileReceipts().add(fr);

    File f = File.createTempFile("receipt", ".xml");
    f.deleteOnExit();
    ModelUtilities.writeInstallationReceipt(r, f);

    InstallationReceipt back;
    try (InputStream in = new FileInputStream(f)) {
      back = factory.createInstallationReceipt(in);
    }
    assertEquals("1.2.3.4", ModelUtilities.getProperty(back, ModelUtilities.RECEIPT_VERSION));
    assertEquals("true", ModelUtilities.getProperty(back, ModelUtilities.RECEIPT_IS_BASE));
    assertEquals("bin/tool", back.getFileReceipts().get(0).getFilename());
  }
}
