package kd.bos.metadata.form.container;

/** Stand-in for the Cosmic platform's flex panel metadata: a container with its flex layout. */
public class FlexPanelAp extends ContainerAp {
    public void setDirection(String direction) {
        props.put("direction", direction);
    }

    public void setAlignItems(String alignItems) {
        props.put("alignItems", alignItems);
    }

    public void setJustifyContent(String justifyContent) {
        props.put("justifyContent", justifyContent);
    }

    public void setWrap(boolean wrap) {
        props.put("wrap", wrap);
    }
}
