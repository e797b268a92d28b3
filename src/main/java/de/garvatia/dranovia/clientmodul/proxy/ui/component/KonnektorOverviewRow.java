/*
 * Holds one row of the connector overview table: the link that opens a connector's settings, and
 * its status icon. The getter names must match the strings passed to PropertyValueFactory in
 * KonnektorOverviewController, which looks them up by name.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import javafx.scene.control.Hyperlink;
import javafx.scene.image.ImageView;

public class KonnektorOverviewRow {

    private Hyperlink konnektorIdLink;
    private ImageView statusImage;

    public KonnektorOverviewRow(Hyperlink konnektorIdLink, ImageView statusImage) {
        this.konnektorIdLink = konnektorIdLink;
        this.statusImage = statusImage;
    }

    public Hyperlink getKonnektorIdLink() {
        return this.konnektorIdLink;
    }

    public ImageView getStatusImage() {
        return this.statusImage;
    }

    public void setKonnektorIdLink(Hyperlink konnektorIdLink) {
        this.konnektorIdLink = konnektorIdLink;
    }

    public void setStatusImage(ImageView statusImage) {
        this.statusImage = statusImage;
    }
}
