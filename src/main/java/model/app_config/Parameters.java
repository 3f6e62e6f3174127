/*
 * Binds a small JSON parameters object with one text field and two flags, using the same Jackson
 * pattern as the app config. Declared keys go to typed fields, and any other keys are kept in a
 * map and written back out. Null fields are dropped when writing.
 */
package model.app_config;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "message_header",
        "optin",
        "call_host"
})
public class Parameters {

    @JsonProperty("message_header")
    private String messageHeader;
    // Uses the Boolean wrapper, so three states are possible: true, false, or null when the key is
    // absent. A null value is omitted on output instead of being written as false.
    @JsonProperty("optin")
    private Boolean optin;
    @JsonProperty("call_host")
    private Boolean callHost;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    @JsonProperty("message_header")
    public String getMessageHeader() {
        return messageHeader;
    }

    @JsonProperty("message_header")
    public void setMessageHeader(String messageHeader) {
        this.messageHeader = messageHeader;
    }

    @JsonProperty("optin")
    public Boolean getOptin() {
        return optin;
    }

    @JsonProperty("optin")
    public void setOptin(Boolean optin) {
        this.optin = optin;
    }

    @JsonProperty("call_host")
    public Boolean getCallHost() {
        return callHost;
    }

    @JsonProperty("call_host")
    public void setCallHost(Boolean callHost) {
        this.callHost = callHost;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Any key other than the three declared ones lands here. A repeated name overwrites the
        // earlier value.
        this.additionalProperties.put(name, value);
    }

}
