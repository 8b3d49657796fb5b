/*
 * Describes one piece of a message after placeholder splitting: the half-open span it covers in
 * the original text, its text, and, for placeholder pieces, the key that matched. Component
 * constructors take the text from the component's plain text, while string constructors leave the
 * component null. A segment counts as a placeholder exactly when a non-null key was given.
 */
package studio.torlenex.bukkit.globalmarketplus.message;

import net.md_5.bungee.api.chat.BaseComponent;

public class MessageSegment {
    
    /**
     * Package-visible offsets into the original text; for a placeholder segment they span the key,
     * while text holds the replacement value.
     */
    final int start;
    final int end;
    private final BaseComponent component;
    private final String text;
    private final String placeholder;
    
    public MessageSegment(int start, int end, BaseComponent component, String placeholder) {
        this.start = start;
        this.end = end;
        this.component = component;
        this.placeholder = placeholder;
        this.text = component.toPlainText();
    }
    
    public MessageSegment(int start, int end, BaseComponent component) {
        this.start = start;
        this.end = end;
        this.component = component;
        this.placeholder = null;
        this.text = component.toPlainText();
    }
    
    public MessageSegment(int start, int end, String text, String placeholder) {
        this.start = start;
        this.end = end;
        this.component = null;
        this.placeholder = placeholder;
        this.text = text;
    }
    
    public MessageSegment(int start, int end, String text) {
        this.start = start;
        this.end = end;
        this.component = null;
        this.placeholder = null;
        this.text = text;
    }
    
    public boolean isPlaceholder() {
        return placeholder != null;
    }

    @Override
    public String toString() {
        return text;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public BaseComponent getComponent() {
        return component;
    }

    public String getText() {
        return text;
    }

    public String getPlaceholder() {
        return placeholder;
    }
    
}
