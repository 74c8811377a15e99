/*
 * Reads SVG element attributes from a SAX attribute set. An entry in the inline style attribute
 * takes precedence over a plain attribute of the same name. Colors are parsed from hex text and
 * numbers from float text, and null is returned for missing or unparseable values.
 */
package com.jalvedex.core;

import org.xml.sax.Attributes;

final class StyleAttributes {
    private Attributes attributes;
    private StyleParser style = null;

    StyleAttributes(Attributes a) {
        this.attributes = a;
        String styleAttr = SvgCache.SvgRequest.getStringAttr("style", a);
    
        // The style text is parsed once here; without a style attribute, every lookup falls back
        // to the plain attributes.
        if (styleAttr != null)
            style = new StyleParser(styleAttr);
    }

    public final String getAttribute(String name) {
        String attrValue = null;
    
        if (style != null)
            attrValue = style.getValue(name);
    
        if (attrValue == null)
            attrValue = SvgCache.SvgRequest.getStringAttr(name, attributes);
    
        return attrValue;
    }

    public final Integer getColor(String name) {
        String text = getAttribute(name);
        Integer color = null;
    
        if (text != null && text.startsWith("#")) {
            // "#f00" is short for "#ff0000"
            if (text.length() == 4)
                text = "#" + text.charAt(1) + text.charAt(1) + text.charAt(2) + text.charAt(2) + text.charAt(3) + text.charAt(3);
            // Parses the digits after '#' as hex, so "#ff0000" gives 16711680 with no alpha byte
            // added; malformed or too-large text leaves color null.
            try {
                color = Integer.parseInt(text.substring(1), 16);
            } catch (NumberFormatException e) {
            }
        }
    
        return color;
    }

    public final Float getFloat(String name) {
        String text = getAttribute(name);
        Float number = null;
    
        if (text != null)
            try {
                number = Float.parseFloat(text);
            } catch (NumberFormatException e) {
            }
    
        return number;
    }
}
