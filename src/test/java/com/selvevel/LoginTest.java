/*
 * Tests of the login window. Empty fields get the error pseudo-class, and a click clears a field's
 * mark. A login the monitoring stub accepts closes the login window and leaves the main window as
 * the only one open.
 */
package com.selvevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.css.PseudoClass;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginTest {
    static final PseudoClass ERROR = PseudoClass.getPseudoClass("error");

    @BeforeAll
    static void startToolkit() {
        TestSupport.startToolkit();
    }

    @Test
    void loginWithEmptyFieldsMarksThemAndAClickClearsOne() throws Exception {
        FXMLLoader loader = new FXMLLoader(Login.class.getResource("LoginScene.fxml"));
        loader.load();
        LoginSceneController login = loader.getController();

        // With all three fields empty, one fire of the button marks every one of them.
        TestSupport.onFx(() -> login.loginButton.fire());
        for (TextField field : List.of(login.hostTextField, login.userNameTextField, login.passwordTextfield)) {
            assertTrue(field.getPseudoClassStates().contains(ERROR));
        }

        // A synthetic single click with the primary button on the user name field: only that field
        // loses its mark, and the host field keeps its mark.
        TestSupport.onFx(() -> login.userNameTextField.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null)));
        assertFalse(login.userNameTextField.getPseudoClassStates().contains(ERROR));
        assertTrue(login.hostTextField.getPseudoClassStates().contains(ERROR));
    }

    @Test
    void goodLoginOpensTheMainWindowInPlaceOfTheLoginWindow() throws Exception {
        String host = TestSupport.stubHost();
        FXMLLoader loader = new FXMLLoader(Login.class.getResource("LoginScene.fxml"));
        Parent root = loader.load();
        LoginSceneController login = loader.getController();

        // Showing the stage and firing the button run in one FX task, so the login window is
        // already open when the login replaces it.
        TestSupport.onFx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            login.hostTextField.setText(host);
            login.userNameTextField.setText("user");
            login.passwordTextfield.setText("secret");
            login.loginButton.fire();
        });

        List<Stage> open = new ArrayList<>();
        // The window list is read on the FX thread; the cast assumes every open window is a Stage.
        TestSupport.onFx(() -> open.addAll(Window.getWindows().stream().map(Stage.class::cast).collect(Collectors.toList())));
        assertEquals(1, open.size());
        assertEquals("Payload Downloader v1.0", open.get(0).getTitle());
        // The main scene is recognised by a node with the id downloadButton. Closing it leaves no
        // open window for later tests.
        assertNotNull(open.get(0).getScene().lookup("#downloadButton"));
        TestSupport.onFx(() -> open.get(0).close());
    }
}
