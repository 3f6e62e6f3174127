/*
 * Maps one door of the app configuration to and from JSON with Jackson. The six named keys bind
 * through the annotated getters and setters. Any other key is collected by setAdditionalProperty
 * into a map that getAdditionalProperties writes back out, so reading and then writing a door
 * keeps unknown keys. Null fields are left out of the output, and the named keys are written in
 * the listed order.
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

/**
 * A door of the building. Major and minor are hex strings; exten is the door's SIP extension and
 * door_extension the code dialled to open it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "name",
        "uuid",
        "major",
        "minor",
        "exten",
        "door_extension"
})
public class Door {

    @JsonProperty("name")
    private String name;
    @JsonProperty("uuid")
    private String uuid;
    @JsonProperty("major")
    private String major;
    @JsonProperty("minor")
    private String minor;
    @JsonProperty("exten")
    private String exten;
    // The JSON key door_extension binds to this field despite its different Java name.
    @JsonProperty("door_extension")
    private String doorExten;
    // Excluded from normal binding; only the any-setter fills it, and the any-getter emits its
    // entries beside the named keys.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("uuid")
    public String getUuid() {
        return uuid;
    }

    @JsonProperty("uuid")
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @JsonProperty("major")
    public String getMajor() {
        return major;
    }

    @JsonProperty("major")
    public void setMajor(String major) {
        this.major = major;
    }

    @JsonProperty("minor")
    public String getMinor() {
        return minor;
    }

    @JsonProperty("minor")
    public void setMinor(String minor) {
        this.minor = minor;
    }

    @JsonProperty("exten")
    public String getExten() {
        return exten;
    }

    @JsonProperty("exten")
    public void setExten(String exten) {
        this.exten = exten;
    }

    @JsonProperty("door_extension")
    public String getDoorExten() {
        return doorExten;
    }

    @JsonProperty("door_extension")
    public void setDoorExten(String doorExten) {
        this.doorExten = doorExten;
    }

    // Returns the live map, not a copy, so a caller's changes show up in later serialization.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
}
