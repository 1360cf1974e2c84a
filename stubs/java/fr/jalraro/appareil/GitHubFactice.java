/*
 * Stand-in : l'API GitHub des fichiers de version (api.github.com) et le stockage d'où ils se
 * téléchargent (objects.githubusercontent.com), qu'on ne peut pas joindre ici. Un petit serveur
 * HTTP sur la boucle locale sert les fichiers qu'on lui publie et répond comme l'API : avec le bon
 * jeton (Bearer), une redirection 302 vers une adresse https du stockage, qui se passe de jeton et
 * refuse celle qui en porte un ; 401 pour un mauvais jeton ; 404 pour un fichier inconnu. Les
 * connexions https de la JVM vers ces deux hôtes lui sont envoyées (URLStreamHandlerFactory) ; tout
 * autre hôte https reste injoignable, comme sur cette machine au réseau fermé.
 */
package fr.jalraro.appareil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GitHubFactice implements Closeable {

    private static final String API = "api.github.com";
    private static final String STOCKAGE = "objects.githubusercontent.com";
    private static final String PORT = "jalraro.github-factice.port";
    private static final String FICHIERS = "/repos/jalraro/app/releases/assets/";

    private final HttpServer serveur;
    private final String jeton;
    /** Numéro de fichier → contenu, et clé de stockage → numéro. */
    private final Map<String, byte[]> fichiers = new ConcurrentHashMap<>();
    private final Map<String, String> stockage = new ConcurrentHashMap<>();

    /** Démarre le serveur, qui n'accepte que ce jeton, et lui envoie les connexions https. */
    public GitHubFactice(String jeton) throws IOException {
        this.jeton = jeton;
        serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serveur.createContext("/" + API + FICHIERS, this::api);
        serveur.createContext("/" + STOCKAGE + "/", this::stockage);
        serveur.start();
        aiguiller();
        System.setProperty(PORT, String.valueOf(serveur.getAddress().getPort()));
    }

    /** Publie un fichier ; rend son adresse dans l'API. */
    public String publier(byte[] contenu) {
        String numero = String.valueOf(100 + fichiers.size());
        fichiers.put(numero, contenu);
        return "https://" + API + FICHIERS + numero;
    }

    private void api(HttpExchange echange) throws IOException {
        String numero = echange.getRequestURI().getPath().substring(API.length() + FICHIERS.length() + 1);
        if (!("Bearer " + jeton).equals(echange.getRequestHeaders().getFirst("Authorization"))) {
            repondre(echange, 401, "{\"message\":\"Bad credentials\"}".getBytes());
        } else if (!fichiers.containsKey(numero)) {
            repondre(echange, 404, "{\"message\":\"Not Found\"}".getBytes());
        } else {
            String cle = UUID.randomUUID().toString();
            stockage.put(cle, numero);
            echange.getResponseHeaders().set("Location", "https://" + STOCKAGE + "/" + cle);
            repondre(echange, 302, new byte[0]);
        }
    }

    private void stockage(HttpExchange echange) throws IOException {
        String numero = stockage.get(echange.getRequestURI().getPath().substring(STOCKAGE.length() + 2));
        if (echange.getRequestHeaders().containsKey("Authorization")) {
            repondre(echange, 400, "Only one auth mechanism allowed".getBytes());
        } else if (numero == null) {
            repondre(echange, 404, new byte[0]);
        } else {
            repondre(echange, 200, fichiers.get(numero));
        }
    }

    private static void repondre(HttpExchange echange, int code, byte[] corps) throws IOException {
        echange.sendResponseHeaders(code, corps.length == 0 ? -1 : corps.length);
        try (OutputStream sortie = echange.getResponseBody()) {
            sortie.write(corps);
        }
    }

    @Override public void close() {
        serveur.stop(0);
    }

    /** Une seule fabrique par JVM : le port du serveur courant passe par une propriété système. */
    private static synchronized void aiguiller() {
        if (System.getProperty(PORT) != null) return;
        URL.setURLStreamHandlerFactory(protocole -> !"https".equals(protocole) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL adresse) throws IOException {
                String hote = adresse.getHost();
                if (!API.equals(hote) && !STOCKAGE.equals(hote)) throw new UnknownHostException(hote);
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                    Integer.parseInt(System.getProperty(PORT)), "/" + hote + adresse.getFile()).openConnection();
            }
        });
    }
}
