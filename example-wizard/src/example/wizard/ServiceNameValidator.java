package example.wizard;

import com.ellaria.installation.base.CustomPanel;
import com.ellaria.installation.gui.InputValidator;

/**
 * The value check of the example's TextFieldPanel: a service name starts with a letter and
 * holds only letters, digits, '-' and '_'.
 */
public class ServiceNameValidator implements InputValidator {

	public boolean validate(Object value, CustomPanel panel) {
		return value != null && value.toString().matches("[A-Za-z][A-Za-z0-9_-]*");
	}

	public String getErrorMessage() {
		return "A service name starts with a letter and holds only letters, digits, '-' and '_'.";
	}

	public String getErrorTitle() {
		return "Invalid service name";
	}
}
