/*
 * Integration tests of the main window's download. Each test loads MainScene.fxml, fills its
 * filter fields directly and fires the download button. It then checks the files written to a
 * temporary folder, the progress bar and the log list. The host is the shared monitoring stub,
 * except in the empty-field test, which points at port 1 and must send no request.
 */
package com.selvevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.css.PseudoClass;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window's download, against the monitoring stub and its messages in stubs/messages. */
class DownloadTest {
    /**
     * The pseudo-class the controllers switch on for a field left empty; tests read it through
     * getPseudoClassStates.
     */
    static final PseudoClass ERROR = PseudoClass.getPseudoClass("error");
    /**
     * Message IDs of the stub's messages; each downloaded payload is saved as the message ID
     * followed by .txt.
     */
    static final String ORDER_1000 = "6f1c2a10-d8e1-11f0-8a01-00155d000000";
    static final String ORDER_1001 = "6f1c2a10-d8e1-11f0-8a01-00155d000001";
    static final String ORDER_1002 = "6f1c2a10-d8e1-11f0-8a01-00155d000002";
    static final String ORDER_1003 = "6f1c2a10-d8e1-11f0-8a01-00155d000003";

    @BeforeAll
    static void startToolkit() {
        TestSupport.startToolkit();
    }

    /**
     * Loads the window without showing it and sets the fields a login would hand over. The parties
     * are wildcards, and the time window spans 1 December 2026 from 00:00:00 to 23:59:59.
     */
    static MainSceneController mainWindow(String host, Path folder) throws Exception {
        FXMLLoader loader = new FXMLLoader(Login.class.getResource("MainScene.fxml"));
        loader.load();
        MainSceneController main = loader.getController();
        main.host = host;
        main.username = "user";
        main.pass = "secret";
        main.senderPartyTextField.setText("*");
        main.senderComponentTextField.setText("ERP_100");
        main.senderInterfaceTextField.setText("SalesOrder_Out");
        main.senderInterfaceNamespaceTextField.setText("urn:example:sales");
        main.receiverPartyTextField.setText("*");
        main.receiverComponentTextField.setText("WMS_200");
        main.startDatePicker.setValue(LocalDate.of(2026, 12, 1));
        main.startTimeTextField.setText("00:00:00");
        main.endDatePicker.setValue(LocalDate.of(2026, 12, 1));
        main.endTimeTextField.setText("23:59:59");
        main.folderPathTextField.setText(folder.toString());
        return main;
    }

    static Set<String> download(MainSceneController main, Path folder, double progress) throws Exception {
        TestSupport.onFx(() -> main.downloadButton.fire());
        // Polls every 100 ms, at most 300 times (about 30 s), until the bar reaches the wanted
        // value. The exact check after the loop fails if the download stalls short of that value
        // or passes it.
        for (int wait = 0; main.progressBar.getProgress() < progress && wait < 300; wait++) {
            Thread.sleep(100);
        }
        assertEquals(progress, main.progressBar.getProgress());
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(file -> file.getFileName().toString()).collect(Collectors.toSet());
        }
    }

    @Test
    void downloadWritesOnePayloadFilePerMatchingMessage(@TempDir Path folder) throws Exception {
        MainSceneController main = mainWindow(TestSupport.stubHost(), folder);

        // With the window ending on 1 December, order 1000 is not listed, so three messages match
        // and each gives one file.
        assertEquals(Set.of(ORDER_1001 + ".txt", ORDER_1002 + ".txt", ORDER_1003 + ".txt"), download(main, folder, 1.0));
        assertEquals("<SalesOrder><Number>1001</Number><Quantity>5</Quantity></SalesOrder>",
                Files.readString(folder.resolve(ORDER_1001 + ".txt")));
        // no BI version was logged for 1003: the message as it stands now is written
        assertEquals("<Delivery><Order>1003</Order><Qty>1</Qty></Delivery>", Files.readString(folder.resolve(ORDER_1003 + ".txt")));
        assertTrue(main.logListView.getItems().contains("Downloaded this file : " + folder + File.separator + ORDER_1003 + ".txt"));
    }

    @Test
    void errorMessagesOnlyNarrowsTheDownloadToFaultyMessages(@TempDir Path folder) throws Exception {
        MainSceneController main = mainWindow(TestSupport.stubHost(), folder);
        // Only messages whose status ends in Error are listed; of the three, that is order 1002
        // alone.
        main.errorMessageCheckBox.setSelected(true);

        assertEquals(Set.of(ORDER_1002 + ".txt"), download(main, folder, 1.0));
    }

    @Test
    void aMessageWhosePayloadIsGoneIsLoggedAndTheOthersAreWritten(@TempDir Path folder) throws Exception {
        MainSceneController main = mainWindow(TestSupport.stubHost(), folder);
        // order 1000, the first of the list, has no payload left: the service answers with a SOAP fault
        main.endDatePicker.setValue(LocalDate.of(2026, 12, 2));
        // Collects exceptions thrown on any thread, such as one from updating the shown list off
        // the FX thread, so the test can fail on them.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            // a shown log list, whose cells must be updated on the FX thread
            TestSupport.onFx(() -> {
                Stage stage = new Stage();
                stage.setScene(new Scene(main.logListView.getParent()));
                stage.show();
            });

            // The bar stops at 0.75: three of the four listed messages are written, and the failed
            // one does not advance it.
            assertEquals(Set.of(ORDER_1001 + ".txt", ORDER_1002 + ".txt", ORDER_1003 + ".txt"), download(main, folder, 0.75));
            assertTrue(main.logListView.getItems().contains("Download failed for this message : " + ORDER_1000));
            assertEquals(List.of(), uncaught);
        } finally {
            // Resets the JVM-wide handler and hides the window, so later tests start without
            // either.
            Thread.setDefaultUncaughtExceptionHandler(null);
            TestSupport.onFx(() -> main.logListView.getScene().getWindow().hide());
        }
    }

    @Test
    void anEmptyFieldIsMarkedAndStartsNoDownload(@TempDir Path folder) throws Exception {
        // Progress is set to 0.5 beforehand, so an unchanged value shows that the download never
        // began.
        MainSceneController main = mainWindow("http://localhost:1", folder);
        main.senderComponentTextField.setText("");
        main.progressBar.setProgress(0.5);

        TestSupport.onFx(() -> main.downloadButton.fire());
        assertTrue(main.senderComponentTextField.getPseudoClassStates().contains(ERROR));
        assertFalse(main.senderInterfaceTextField.getPseudoClassStates().contains(ERROR));
        assertEquals(0.5, main.progressBar.getProgress());
    }
}
