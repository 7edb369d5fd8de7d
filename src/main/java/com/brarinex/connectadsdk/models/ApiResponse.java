/*
 * Holds an ad response whose HTML sits one level down and is read as getComponents().getHtml();
 * both fields stay null until set, so a response without components gives null at the first step.
 */
package com.brarinex.connectadsdk.models;

public class ApiResponse {
    private Components components;

    public Components getComponents() {
        return components;
    }

    public void setComponents(Components components) {
        this.components = components;
    }

    @Override
    public String toString() {
        return "ClassPojo [components = " + components + "]";
    }

    public static class Components {
        private String html;

        public String getHtml() {
            return html;
        }

        public void setHtml(String html) {
            this.html = html;
        }

        @Override
        public String toString() {
            return "ClassPojo [html = " + html + "]";
        }
    }
}
