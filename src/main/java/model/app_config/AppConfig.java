/*
 * Maps a JSON app-configuration object onto Java fields through Jackson data binding, so a mapper
 * can read and write it without hand-written parsing. Each named JSON key is bound to one private
 * field through a matching annotated getter and setter pair. The three list fields hold nested
 * objects that Jackson binds element by element. Keys the class does not declare are not lost:
 * during reading they are collected in a shared map, and during writing they are written back out
 * next to the declared ones.
 */
package model.app_config;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * When writing, null fields are left out of the JSON entirely, and the declared keys come out in
 * the listed order rather than in field order. Empty lists are not null, so they are still
 * written: a config with no tabs produces "tabs": [] and not a missing key.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "project_name",
        "tabs",
        "font_color_text",
        "incoming_calls",
        "font_color_headers",
        "background_color",
        "project_logo_type",
        "font_color_hyperlinks",
        "buttons_color",
        "main_title",
        "font_color_buttons",
        "doors",
        "project_logo"
})
public class AppConfig {

    @JsonProperty("project_name")
    private String projectName;
    @JsonProperty("tabs")
    private List<Tab> tabs = new ArrayList<>();
    @JsonProperty("font_color_text")
    private String fontColorText;
    @JsonProperty("incoming_calls")
    private List<IncomingCall> incomingCalls = new ArrayList<>();
    @JsonProperty("font_color_headers")
    private String fontColorHeaders;
    @JsonProperty("background_color")
    private String backgroundColor;
    @JsonProperty("project_logo_type")
    private String projectLogoType;
    @JsonProperty("font_color_hyperlinks")
    private String fontColorHyperlinks;
    @JsonProperty("buttons_color")
    private String buttonsColor;
    @JsonProperty("main_title")
    private String mainTitle;
    @JsonProperty("font_color_buttons")
    private String fontColorButtons;
    @JsonProperty("doors")
    private List<Door> doors = new ArrayList<>();
    @JsonProperty("project_logo")
    private String projectLogo;
    // Marked ignored so the map itself is never read or written as a key named after the field.
    // Its entries travel only through the any-getter and any-setter at the end of the class.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    @JsonProperty("project_name")
    public String getProjectName() {
        return projectName;
    }

    @JsonProperty("project_name")
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    @JsonProperty("tabs")
    public List<Tab> getTabs() {
        // Returns the stored list itself, so adding to or removing from the result changes this
        // config and what it will serialize.
        return tabs;
    }

    @JsonProperty("tabs")
    public void setTabs(List<Tab> tabs) {
        // Stores the argument as given with no null check, so passing null replaces the default
        // empty list, and the key is then left out when writing because of the NON_NULL rule.
        this.tabs = tabs;
    }

    @JsonProperty("font_color_text")
    public String getFontColorText() {
        return fontColorText;
    }

    @JsonProperty("font_color_text")
    public void setFontColorText(String fontColorText) {
        this.fontColorText = fontColorText;
    }

    @JsonProperty("incoming_calls")
    public List<IncomingCall> getIncomingCalls() {
        return incomingCalls;
    }

    @JsonProperty("incoming_calls")
    public void setIncomingCalls(List<IncomingCall> incomingCalls) {
        this.incomingCalls = incomingCalls;
    }

    @JsonProperty("font_color_headers")
    public String getFontColorHeaders() {
        return fontColorHeaders;
    }

    @JsonProperty("font_color_headers")
    public void setFontColorHeaders(String fontColorHeaders) {
        this.fontColorHeaders = fontColorHeaders;
    }

    @JsonProperty("background_color")
    public String getBackgroundColor() {
        return backgroundColor;
    }

    @JsonProperty("background_color")
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @JsonProperty("project_logo_type")
    public String getProjectLogoType() {
        return projectLogoType;
    }

    @JsonProperty("project_logo_type")
    public void setProjectLogoType(String projectLogoType) {
        this.projectLogoType = projectLogoType;
    }

    @JsonProperty("font_color_hyperlinks")
    public String getFontColorHyperlinks() {
        return fontColorHyperlinks;
    }

    @JsonProperty("font_color_hyperlinks")
    public void setFontColorHyperlinks(String fontColorHyperlinks) {
        this.fontColorHyperlinks = fontColorHyperlinks;
    }

    @JsonProperty("buttons_color")
    public String getButtonsColor() {
        return buttonsColor;
    }

    @JsonProperty("buttons_color")
    public void setButtonsColor(String buttonsColor) {
        this.buttonsColor = buttonsColor;
    }

    @JsonProperty("main_title")
    public String getMainTitle() {
        return mainTitle;
    }

    @JsonProperty("main_title")
    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
    }

    @JsonProperty("font_color_buttons")
    public String getFontColorButtons() {
        return fontColorButtons;
    }

    @JsonProperty("font_color_buttons")
    public void setFontColorButtons(String fontColorButtons) {
        this.fontColorButtons = fontColorButtons;
    }

    @JsonProperty("doors")
    public List<Door> getDoors() {
        return doors;
    }

    @JsonProperty("doors")
    public void setDoors(List<Door> doors) {
        this.doors = doors;
    }

    @JsonProperty("project_logo")
    public String getProjectLogo() {
        return projectLogo;
    }

    @JsonProperty("project_logo")
    public void setProjectLogo(String projectLogo) {
        this.projectLogo = projectLogo;
    }

    // Jackson writes each entry of this map as a top-level key of the same object, not nested.
    // Because the map is a HashMap, these extra keys come out in hash order, not in the order they
    // were read.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Called by Jackson once for each incoming key that has no declared property. If the same name
    // arrives twice, the later value replaces the earlier one. Values keep whatever generic shape
    // Jackson gives them, such as a map or a list.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
