/*
 * Handles the login form. connectPI flags each empty field with the error pseudo-class and, when
 * all three are filled, asks App.checkAuth to probe the server. On "OK" it loads MainScene.fxml,
 * copies host, user name and password into the new MainSceneController, opens that window and
 * closes the login one. Any other result is shown in an error alert, and removeErrorClass clears
 * the flag on the field a mouse event came from.
 */
package com.selvevel;

import java.io.IOException;

import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class LoginSceneController{
    /**
     * Pseudo-class switched on for empty fields so the stylesheet can highlight them.
     */
    final PseudoClass errorClass = PseudoClass.getPseudoClass("error");

    @FXML public TextField hostTextField;
    @FXML public TextField userNameTextField;
    @FXML public PasswordField passwordTextfield;
    @FXML public Button loginButton;

    /**
     * Casts the event source to TextField, so it must only be wired to text fields; PasswordField
     * qualifies because it extends TextField.
     */
    @FXML
    void removeErrorClass(MouseEvent event) {
        ((TextField)event.getSource()).pseudoClassStateChanged(errorClass, false);
    }

    @FXML
    void connectPI(ActionEvent event) throws IOException {

        if(hostTextField.getText().equals("")){
            hostTextField.pseudoClassStateChanged(errorClass, true);
        }

        if(userNameTextField.getText().equals("")){
            userNameTextField.pseudoClassStateChanged(errorClass, true);
        }

        if(passwordTextfield.getText().equals("")){
            passwordTextfield.pseudoClassStateChanged(errorClass, true);
        }

        // Every empty field is flagged first, and the network check runs only when none is empty.
        // checkAuth is called on the JavaFX thread, so the window waits for the reply.
        if(!hostTextField.getText().equals("") && !userNameTextField.getText().equals("") && !passwordTextfield.getText().equals("")){
            App app = new App();
            String checkStatus = app.checkAuth(hostTextField.getText(), userNameTextField.getText(), passwordTextfield.getText());

            if(checkStatus.equals("OK")){
                FXMLLoader loader = new FXMLLoader(getClass().getResource("MainScene.fxml"));
                Parent root = loader.load();
                MainSceneController mainSceneController = loader.getController();

                // Set after load(), so these values are not yet available while the controller is
                // being initialized.
                mainSceneController.host = hostTextField.getText();
                mainSceneController.username = userNameTextField.getText();
                mainSceneController.pass = passwordTextfield.getText();

                Scene newScene = new Scene(root);
                Stage newStage = new Stage();
                newStage.setScene(newScene);
                newStage.setTitle("Payload Downloader v1.0");
                newStage.getIcons().add(new Image(Login.class.getResourceAsStream("icon.png")));
                newStage.show();
                newStage.setResizable(false);

                // The login window is reached through the button's scene and closed only after the
                // new window is shown.
                Stage stage = (Stage) loginButton.getScene().getWindow();
                stage.close();
            } else {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("ERROR");
                alert.setHeaderText(null);
                alert.setContentText(checkStatus);
                alert.showAndWait();
            }
        }
    }
}
