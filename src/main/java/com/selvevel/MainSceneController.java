/*
 * JavaFX controller for a form that collects sender and receiver routing fields, a start and end
 * date and time, an output folder and a message version, then hands them to App.sendData on a
 * background thread. On each download click, every empty text field is marked with the "error"
 * pseudo-class, and the download starts only when all fields and both dates are filled. Clicking a
 * marked field clears its mark through removeErrorClass. The host, username and pass fields are
 * copied into App's static fields before each run.
 */
package com.selvevel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class MainSceneController{
    /**
     * Not assigned in this class; whatever they hold at click time is what App receives, so they
     * must be set before a download starts.
     */
    public String host;
    public String username;
    public String pass;
    /**
     * Switched on by downloadButtonHandle for empty fields and off by removeErrorClass, so a
     * stylesheet can style it with the :error selector.
     */
    final PseudoClass errorClass = PseudoClass.getPseudoClass("error");
    @FXML
    public Button downloadButton;
    @FXML
    public CheckBox errorMessageCheckBox;
    @FXML
    public TextField senderPartyTextField;
    @FXML
    public TextField senderComponentTextField;
    @FXML
    public TextField senderInterfaceTextField;
    @FXML
    public TextField senderInterfaceNamespaceTextField;
    @FXML
    public TextField receiverPartyTextField;
    @FXML
    public TextField receiverComponentTextField;
    @FXML
    public TextField startTimeTextField;
    @FXML
    public TextField endTimeTextField;
    @FXML
    public DatePicker startDatePicker;
    @FXML
    public DatePicker endDatePicker;
    @FXML
    public TextField folderPathTextField;
    public List<String> logs = new ArrayList<>();
    @FXML
    public ListView<String> logListView;
    @FXML
    public ChoiceBox<String> messageVersionChoiceBox;

    @FXML
    void errorMessageHandle(ActionEvent event) {
        // Only prints the state; the value given to sendData is read from the checkbox when the
        // download runs.
        System.out.println(errorMessageCheckBox.isSelected());
    }

    @FXML
    public ProgressBar progressBar;

    @FXML
    void downloadButtonHandle(ActionEvent event) throws ParserConfigurationException, SAXException, IOException {

        // Each check is separate, so one click marks every empty field instead of stopping at the
        // first.
        if(folderPathTextField.getText().equals("")){
            folderPathTextField.pseudoClassStateChanged(errorClass, true);
        }
        if(senderPartyTextField.getText().equals("")){
            senderPartyTextField.pseudoClassStateChanged(errorClass, true);
        }
        if(senderComponentTextField.getText().equals("")){
            senderComponentTextField.pseudoClassStateChanged(errorClass, true);
        }
        if(senderInterfaceTextField.getText().equals("")){
            senderInterfaceTextField.pseudoClassStateChanged(errorClass, true);
        }
        if(senderInterfaceNamespaceTextField.getText().equals("")){
            senderInterfaceNamespaceTextField.pseudoClassStateChanged(errorClass, true);
        }
        if(receiverPartyTextField.getText().equals("")){
            receiverPartyTextField.pseudoClassStateChanged(errorClass, true);
        }
        if(receiverComponentTextField.getText().equals("")){
            receiverComponentTextField.pseudoClassStateChanged(errorClass, true);
        }
        if(startTimeTextField.getText().equals("")){
            startTimeTextField.pseudoClassStateChanged(errorClass, true);
        }
        if(endTimeTextField.getText().equals("")){
            endTimeTextField.pseudoClassStateChanged(errorClass, true);
        }

        // The date pickers are checked only here and never highlighted, so a missing date silently
        // blocks the download. Text made only of spaces counts as filled.
        if(!folderPathTextField.getText().equals("") && !senderPartyTextField.getText().equals("") &&
                !senderComponentTextField.getText().equals("") && !senderInterfaceTextField.getText().equals("") &&
                !senderInterfaceNamespaceTextField.getText().equals("") && !receiverPartyTextField.getText().equals("") &&
                !receiverComponentTextField.getText().equals("") && !startTimeTextField.getText().equals("") &&
                !endTimeTextField.getText().equals("") && startDatePicker.getValue() != null && endDatePicker.getValue() != null){
            progressBar.setProgress(0.0f);
            App app = new App();
            // These are static, so every App instance sees the values of the latest click.
            App.host = host;
            App.user = username;
            App.password = pass;
            // Run the download off the UI thread
            CompletableFuture.supplyAsync(() -> {
                try {
                    // Control values are read on the worker thread. The list view and progress bar
                    // are passed in so sendData can update them itself.
                    app.sendData(startDatePicker.getValue(), startTimeTextField.getText() , senderInterfaceTextField.getText(), senderInterfaceNamespaceTextField.getText(), senderPartyTextField.getText(), senderComponentTextField.getText(), receiverPartyTextField.getText(), receiverComponentTextField.getText(), endDatePicker.getValue(), endTimeTextField.getText(), folderPathTextField.getText(), messageVersionChoiceBox.getValue(), this.logListView, this.progressBar, errorMessageCheckBox.isSelected() );
                }  catch (ParserConfigurationException | SAXException | IOException e) {
                    e.printStackTrace();
                    // Scene graph changes must run on the FX application thread, so the failure
                    // message is queued with runLater.
                    Platform.runLater(() -> logListView.getItems().add("Download failed : " + e.getMessage()));
                }
                return null;
            });
        }


    }
    /**
     * Appends entries in their given order and returns the same list; an empty list adds nothing.
     * Call it on the FX application thread, because it changes the list view.
     */
    public List<String> fillList(List<String> log_temp){
        for(String string: log_temp){
            logListView.getItems().add(string);
        }
        return log_temp;
    }


    @FXML
    void selectFolderPicker(ActionEvent event) {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        // showDialog blocks until the chooser closes; its owner is a new, never-shown Stage.
        File selectedDirectory = directoryChooser.showDialog(new Stage());

        // A null result means the dialog was cancelled, so the path stays as it was.
        if(selectedDirectory != null){
            folderPathTextField.setText(selectedDirectory.getAbsolutePath());
        }

    }
    /**
     * Expects a TextField as the event source; any other source throws a ClassCastException in the
     * cast.
     */
    @FXML
    void removeErrorClass(MouseEvent event) {
        ((TextField) event.getSource()).pseudoClassStateChanged(errorClass, false);
    }
}
