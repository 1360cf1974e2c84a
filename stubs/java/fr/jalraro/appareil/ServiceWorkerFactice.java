/*
 * Stand-in : le contrôleur des service workers du fournisseur WebView, absent sous Robolectric
 * (ServiceWorkerController.getInstance y lève UnsupportedOperationException). Aucun service
 * worker ne tourne ici : le client que le pont lui donne n'est jamais appelé.
 */
package fr.jalraro.appareil;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ServiceWorkerFactice {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
