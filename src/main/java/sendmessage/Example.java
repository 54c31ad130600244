package sendmessage;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;

/**
 * Exemple d'utilisation de OrangeSms : envoie un sms, envoie un message à une liste de numéros
 * puis affiche le solde.
 * Usage : Example URL CLIENT_ID CLIENT_SECRET TOKEN MESSAGE NUMERO...
 */
public class Example {

    /**
     * Point d'entrée de l'exemple.
     * @param args URL, id client, secret client, token, message puis les numéros.
     * @throws Exception si l'attente est interrompue.
     */
    public static void main(final String[] args) throws Exception{
        // Arguments 0 to 5 are required; fewer than six makes the program fail before anything is
        // sent.
        OrangeSms sms = new OrangeSms(args[0], args[1], args[2], args[3]);
        String message = args[4];
        System.out.println(sms.send(args[5], message));

        String[] telphone = Arrays.copyOfRange(args, 6, args.length);
        CompletableFuture<StringBuilder> etat = new CompletableFuture<>();
        // Platform.startup can run only once per JVM; the future carries the builder from the FX
        // thread back to main.
        Platform.startup(() -> etat.complete(sms.sendStart(telphone, message)));
        StringBuilder string = etat.get();
        while(true){
            // La tâche remplit le builder sur un autre thread : on le lit sous son verrou.
            synchronized(string){
                // One line per number ends the wait; with no extra numbers, zero lines are enough.
                if(string.chars().filter(c -> c == '\n').count() >= telphone.length){
                    System.out.print(string);
                    break;
                }
            }
            Thread.sleep(50);
        }
        System.out.println(sms.getSolde());
        // Stops the FX toolkit so the JVM can exit.
        Platform.exit();
    }
}
