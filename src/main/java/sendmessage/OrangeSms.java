package sendmessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Classe pour l'envoi d'un sms via l'API sms d'orange.
 */
public class OrangeSms {

    /**
     * variables de stockage de l'URL.
     */
    private final String URL;

    /**
     * Variable de stockage du id client.
     */
    private final String ID_CLIENT ;

    /**
     * Variable de stockage du secret client.
     */
    private final String SECRET_CLIENT;

    /**
     * Variable de stockage du toquen.
     */
    private final String TOKEN;

    public StringBuilder string;


    /**
     * Constructeur de la classe.
     * @param URL
     * @param ID_CLIENT
     * @param SECRET_CLIENT
     * @param TOKEN 
     */
    public OrangeSms(final String URL, final String ID_CLIENT,
                     final String SECRET_CLIENT, final String TOKEN){
        this.URL = URL;
        this.ID_CLIENT = ID_CLIENT;
        this.SECRET_CLIENT = SECRET_CLIENT;
        this.TOKEN = TOKEN;
    }

    /**
     * Cette fonction envoie un message à une liste de numero immediatement.
     * @param telphone liste de numero;
     * @param message message à envoyer;
     * @return StringBuilder string qui contient l'état de envoie des messages;
     */
    public StringBuilder sendStart(final String []telphone, final String message){
        Service<Void> service = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                // start() calls this on the application thread, after the field is set: the task
                // keeps this call's builder even if sendStart is called again.
                final StringBuilder etat = string;
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        for(String tel: telphone ){
                            // Each reply is appended to this call's builder, one line per number,
                            // under its lock.
                            StringBuilder reponse = send(tel, message);
                            synchronized(etat){
                                etat.append(reponse).append('\n');
                            }
                        }
                        return null;
                    }

                };
            }
        };
        service.stateProperty().addListener((observable, oldValue, newValue)
                -> {
            switch (newValue) {
                case READY:
                    break;
                case RUNNING:
                    break;
                case SUCCEEDED:
                    break;
                case CANCELLED:
                    break;
                case FAILED:
                    break;
            }
        });

        string = new StringBuilder();
        // The service runs its task on a background thread. JavaFX requires start to be called on
        // the application thread.
        service.start();

        // The task fills this builder later, on another thread, one line per number: read it
        // under synchronized(string).
        return string;
    }


    /**
     * cette fonction envoie un message à un numéro.
     * @param tel: numero
     * @param message: le message à envoyer
     * @return StringBuilder string qui contient l'état de envoie du message;
     */
    public StringBuilder send(final String tel, final String message ){

        StringBuilder string = new StringBuilder();

        try {
            URL url = new URL( URL+"sendSms.php");
            URLConnection cnx = url.openConnection();
            //envoyer des donnees:
            cnx.setDoOutput(true);
            PrintStream ps = new PrintStream(cnx.getOutputStream());
            try{
                // Phone number and message are URL-encoded so that '&' or '=' in them cannot split
                // the fields. The secret and the id are encoded the same way.
                ps.print("tel=" + encode(tel));
                ps.print("&message=" + encode(message));
                ps.print("&clientSecret=" + encode(SECRET_CLIENT));
                ps.print("&clientId=" + encode(ID_CLIENT));
                // The first call to getInputStream sends the request, so every field must be
                // printed before it.
                cnx.getInputStream();
                //recuperer la reponse
                BufferedReader read = new BufferedReader(
                        new InputStreamReader( cnx.getInputStream() ));
                try{
                    String ligne;
                    while((ligne = read.readLine()) != null){
                        string.append(ligne);
                    }
                }finally{
                    read.close();
                }
            }finally{
                // Closing the stream also ends the request body on the connection.
                if(ps != null) ps.close();
            }
        }catch( MalformedURLException ex ){
            System.err.println(" Ping @@@ " +ex.getMessage() );
        }catch(IOException ex){
            System.err.println(" Ping @@@ " +ex.getMessage() );
        }
        return string;
    }

    /**
     * Encode une valeur pour le corps de la requete (les null restent inchanges).
     */
    private static String encode(final String value) throws UnsupportedEncodingException {
        // A null value stays null, and PrintStream then prints it as the text "null".
        return value == null ? null : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Cette fonction permet de recuperer le solde du compte orange.
     * @return String Solde available.
     */
    public String getSolde(){
        String value = "Pas de r\u00e9sultant";
        try {
            URL url = new URL(URL+"solde.php");
            URLConnection cnx = url.openConnection();
            //envoyer des donnees:
            cnx.setDoOutput(true);
            PrintStream ps = new PrintStream(cnx.getOutputStream());
            try{
                ps.print("token=" + encode(TOKEN));
                cnx.getInputStream();
                //recuperer la reponse
                String reponse = "";
                BufferedReader read = new BufferedReader(
                        new InputStreamReader( cnx.getInputStream() ));
                try{
                    String ligne;
                    while((ligne = read.readLine()) != null){
                        // Lines are kept apart from the initial text, so a reply without a unit
                        // count returns that text alone.
                        reponse+=ligne;

                    }
                }finally{
                    read.close();
                }
                // Without this check, indexOf would return -1 and substring would throw on a reply
                // that has no unit count.
                if(reponse.contains("availableUnits")){
                    // Skips the 14 letters of "availableUnits" plus two characters, and stops two
                    // before "expires". For example, ...,"availableUnits":50,"expires"... gives
                    // "50".
                    value=reponse.substring(reponse.indexOf("availableUnits")+16, reponse.indexOf("expires")-2);
                }
            }finally{
                if(ps != null) ps.close();
            }

        }catch( MalformedURLException ex ){
            System.err.println(" Ping @@@ " +ex.getMessage() );
        }catch(IOException ex){
            System.err.println(" Ping @@@ " +ex.getMessage() );
        }
        return value;
    }

}
