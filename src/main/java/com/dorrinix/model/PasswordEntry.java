/*
 * Represents one stored credential as a node of type 2. It holds a user name, password and comment
 * alongside the label and icon from BaseNode, writes and reads them as a Password XML element, and
 * matches them against search text.
 */
package com.dorrinix.model;

import org.w3c.dom.Node;

final public class PasswordEntry extends BaseNode implements Searchable {

    public String userName;
    public String password;
    public String comment;

    public PasswordEntry() {
        super();
        // Type 2 marks a password entry; parse later overwrites it with the stored Type value.
        this.type = 2;
    }

    /**
     * Label, icon and the three credential fields are copied; the target's type is left as it is.
     */
    public final void copyTo(PasswordEntry entry) {
        if (entry == null) {
            return;
        }
        entry.userName = this.userName;
        entry.password = this.password;
        entry.comment = this.comment;
        entry.label = this.label;
        entry.icon = this.icon;
    }

    @Override
    public final void toXml(StringBuffer stream) {
        if (stream == null) {
            return;
        }

        // The child elements are written in a fixed order, Label, Icon, Type, UserName, Password,
        // Comment, because parse reads them by position and not by name.
        stream.append("<Password>");
        stream.append("<Label>" + ExchangeCipher.escapeXml(label) +
                "</Label>");
        stream.append("<Icon>" + ExchangeCipher.escapeXml(icon) +
                "</Icon>");
        stream.append("<Type>" + type + "</Type>");
        stream.append("<UserName>" +
                ExchangeCipher.escapeXml(userName) +
                "</UserName>");
        stream.append("<Password>" +
                ExchangeCipher.escapeXml(password) + "</Password>");
        stream.append("<Comment>" +
                ExchangeCipher.escapeXml(comment) + "</Comment>");
        stream.append("</Password>");
    }

    /**
     * Each child is taken in the order toXml writes it; this method always returns null.
     */
    public final String parse(Node node) {
        Node child = null;

        child = ExchangeCipher.getFirstNonTextChild(node);
        setLabel(ExchangeCipher.getNodeText(child));
        child = ExchangeCipher.getNextNonTextSibling(child);

        icon = ExchangeCipher.getNodeText(child);
        child = ExchangeCipher.getNextNonTextSibling(child);

        type = ExchangeCipher.getNodeInt(child);
        child = ExchangeCipher.getNextNonTextSibling(child);

        userName = ExchangeCipher.getNodeText(child);
        child = ExchangeCipher.getNextNonTextSibling(child);

        password = ExchangeCipher.getNodeText(child);
        child = ExchangeCipher.getNextNonTextSibling(child);

        comment = ExchangeCipher.getNodeText(child);

        return null;
    }

    @Override
    public final boolean matches(String searchText) {
        if (this.getLabel() != null &&
                this.getLabel().toUpperCase().indexOf(searchText) >= 0) {
            return true;
        }
        if (this.userName != null &&
                this.userName.toUpperCase().indexOf(searchText) >= 0) {
            return true;
        }
        if (this.password != null &&
                this.password.toUpperCase().indexOf(searchText) >= 0) {
            return true;
        }
        if (this.comment != null &&
                this.comment.toUpperCase().indexOf(searchText) >= 0) {
            return true;
        }
        return false;
    }
}
