/*
 * Sets one attribute on the flow's user from a direct grant form parameter, and falls back to a
 * configured default when no value arrives. The attribute name, the default and the parameter name
 * all come from the execution's authenticator config, and getConfigProperties defines the admin
 * console fields for those keys. authenticate reads the parameter, writes the chosen value as the
 * attribute's single value and calls success without any validation. isConfigurable lets an admin
 * attach that config to each execution.
 */
package kr.co.valvinix.auth.user.authenticators;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.raltaza.keycloak.phone.authenticators.BaseDirectGrantAuthenticator;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.UserModel;
import org.keycloak.provider.ProviderConfigProperty;

public class UserAttributeRegistration extends BaseDirectGrantAuthenticator
{
    public static final String PROVIDER_ID = "user-attribute-register";
    
    /**
     * These are the config keys; an admin enters their values in the console for each execution of
     * this step.
     */
    public static final String CONF_ATTRIBUTE_NAME = "attribute_name";
	public static final String CONF_DEFAULT_ATTRIBUTE_VALUE = "default_attribute_value";
	public static final String CONF_FORM_PARAMETER_NAME = "form_parameter_name";
	
	//
    //	constructor
    //
    public UserAttributeRegistration()
    {
        super(PROVIDER_ID, "[Dozn] User attribute registration", "Register the user attribute in direct grant request");
    }

    //
    //	logger
    //
	private static final Logger logger = Logger.getLogger(UserAttributeRegistration.class);

	// //// ==================================================================================== ////
	// ////	KEYCLOAK Authenticator
	// //// ==================================================================================== ////
	@Override
	public void authenticate(AuthenticationFlowContext context)
	{
		// config resolve
		Map<String, String> config = context.getAuthenticatorConfig().getConfig();
        String attributeName = config.get(CONF_ATTRIBUTE_NAME); 
        // Used only when retrieve returns no value for the configured parameter.
        String defaultAttributeValue = config.get(CONF_DEFAULT_ATTRIBUTE_VALUE); 
        // This is the request parameter to read. For example, with parameter lang, attribute
        // locale and default ko, a request carrying lang=en stores locale=en, and one without lang
        // stores locale=ko.
        String paramName = config.get(CONF_FORM_PARAMETER_NAME);
        
        // value resolve
        Optional<String> value = retrieve(context, paramName);
        // An absent value is logged as none. Below, the same absence selects the default, and
        // setSingleAttribute replaces whatever values the attribute held before.
        logger.info(String.format("Attribute registration attribute: %s, default: %s, isPresent: %s, expected valued: %s", attributeName, defaultAttributeValue, value.isPresent(), value.orElse("none")));
        
        // user resolve
        UserModel user = context.getUser();        
        
        //user attribute set
        user.setSingleAttribute(attributeName, value.orElse(defaultAttributeValue));
        logger.info(String.format("Set user attribute"));
        
        // success 
        context.success();
	}

	@Override
	public boolean requiresUser() 
	{
		// authenticate writes to context.getUser() without a null check, so it relies on an
		// earlier step having set the user.
		return true;
	}
	
	@Override
	public boolean isConfigurable() 
	{
		return true;
	}

	@Override
	public List<ProviderConfigProperty> getConfigProperties() 
	{
    	// Each property's name is one of the CONF_ keys, so values saved in the console come back
    	// under the same keys that authenticate reads.
    	ProviderConfigProperty attributeName = new ProviderConfigProperty();
		attributeName.setType("String");
		attributeName.setName(CONF_ATTRIBUTE_NAME);
		attributeName.setLabel("User attribute name");
		attributeName.setHelpText("Name of the user attribute");

		ProviderConfigProperty defaultAttributeValue = new ProviderConfigProperty();
		defaultAttributeValue.setType("String");
		defaultAttributeValue.setName(CONF_DEFAULT_ATTRIBUTE_VALUE);
		defaultAttributeValue.setLabel("User attribute default value");
		defaultAttributeValue.setHelpText("Name of the user attribute to set if no form data");

		ProviderConfigProperty formParameterName = new ProviderConfigProperty();
		formParameterName.setType("String");
		formParameterName.setName(CONF_FORM_PARAMETER_NAME);
		formParameterName.setLabel("Form parameter name");
		formParameterName.setHelpText("Name of the form parameter");

		return Arrays.asList(attributeName, defaultAttributeValue, formParameterName);
    }

    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() 
    {
    	return new AuthenticationExecutionModel.Requirement[]{AuthenticationExecutionModel.Requirement.REQUIRED, AuthenticationExecutionModel.Requirement.ALTERNATIVE, AuthenticationExecutionModel.Requirement.DISABLED};
    }
}
