package com.obdevex.brzk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Base of both screens: runs them in Brazilian Portuguese, the libraries' own texts included, and
 * says why a load failed.
 */
public abstract class PortugueseActivity extends Activity {
    @Override protected void attachBaseContext(Context base) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(new Locale("pt", "BR"));
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }

    // The app's own failures carry a Portuguese message; library and network ones are described.
    String describeError(Exception error) {
        if ((error instanceof IllegalStateException || error instanceof IllegalArgumentException)
                && error.getMessage() != null) return error.getMessage();
        if (error instanceof UnknownHostException || error instanceof ConnectException)
            return "Sem conexão com o servidor. Verifique a internet da TV Box.";
        if (error instanceof SocketTimeoutException) return "O servidor demorou demais para responder.";
        return "Ocorreu uma falha ao carregar. Tente novamente.";
    }
}
