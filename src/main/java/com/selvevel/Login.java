/*
 * Loads the login scene from LoginScene.fxml and shows it as the first window, titled, fixed-size
 * and with an icon.
 */
package com.selvevel;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class Login extends Application {

    @Override
    public void start(Stage stage) throws IOException {
        // Both resources are looked up next to this class, in its own package folder.
        Parent root = FXMLLoader.load(getClass().getResource("LoginScene.fxml"));
        stage.setScene(new Scene(root));
        stage.setTitle("Payload Downloader v1.0");
        stage.getIcons().add(new Image(Login.class.getResourceAsStream("icon.png")));
        stage.setResizable(false);
        stage.show();
    }
}
