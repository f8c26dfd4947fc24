/*
 * A Robolectric test that turns an am-style command string into service starts and stops, drives
 * the host loop until no work is left and prints each new broadcast with its extras. Started
 * services are built on first delivery and reused by class name until stopservice destroys them.
 * AsyncTasks go to a paused executor, so they run only inside loop, interleaved with the rest of
 * the host's work.
 */
package com.meldetec.pemanggilwaletmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the part of `adb shell am` for the app's services, with Robolectric as the Android host:
 * mvn -q test -Dtest=AmRunner -Dam="<commands>", one per line or separated by ';'. Its name keeps
 * it out of `mvn test`; the tests drive the services through its host loop.
 */
@RunWith(RobolectricTestRunner.class)
public class AmRunner
{
    final Application application = RuntimeEnvironment.getApplication();
    /**
     * One live instance a service, by class name, as on a device.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Queues every AsyncTask, such as FileDeleteTask, until loop calls runAll.
     */
    private final PausedExecutorService backgroundTasks = new PausedExecutorService();
    private int startId;
    /**
     * An index into the recorded broadcasts, kept across commands so that each broadcast prints
     * once.
     */
    private int printed;

    public AmRunner()
    {
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
    }

    @Test
    public void am()
    {
        run(System.getProperty("am", ""));
    }

    /**
     * Runs each command and then the host's part, printing every broadcast sent meanwhile.
     */
    public void run(String commands)
    {
        // For example, "startservice FileDownloader --es K V; stopservice FileDownloader" runs as
        // two commands, and the check below skips blank pieces.
        for(String command : commands.split("[;\n]"))
        {
            String[] words = command.trim().split("\\s+");

            if(words[0].length() == 0)
            {
                continue;
            }

            System.out.println("> " + command.trim());

            if("startservice".equals(words[0]))
            {
                application.startService(intent(words));
            }
            else if("stopservice".equals(words[0]))
            {
                // An unknown or already stopped service is ignored. After destroy, the next start
                // builds a fresh instance with its flags reset.
                ServiceController<? extends Service> controller = services.remove("com.meldetec.pemanggilwaletmp3." + words[1]);

                if(controller != null)
                {
                    controller.destroy();
                }
            }
            else if("playlist".equals(words[0]))
            {
                // The app's screen makes the first playlist; this one is empty.
                String name = command.trim().split("\\s+", 3)[2];
                // The split above uses a limit of 3 so the name keeps its spaces: "playlist p1 My
                // List" gives the id p1 and the name My List.
                Audio142866_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(words[1], name).build());
            }
            else
            {
                throw new IllegalArgumentException("Unknown command: " + command);
            }

            // Runs after every kind of command, so any work a command triggers is finished before
            // the next one.
            loop();
            print();
        }
    }

    Intent intent(String[] words)
    {
        Intent intent = new Intent().setClassName(application, "com.meldetec.pemanggilwaletmp3." + words[1]);

        // Options start at word 2 and take three words, except -a, which takes two, hence the i--
        // there. For "startservice FileDownloader --es K V -a ACT": i=2 reads K and V, i=5 sets
        // ACT and drops to 4, and then 7 ends the loop.
        for(int i = 2; i < words.length; i += 3)
        {
            if("-a".equals(words[i]))
            {
                // -a takes one word after it, the extras two.
                intent.setAction(words[i + 1]);
                i--;
            }
            else if("--es".equals(words[i]))
            {
                intent.putExtra(words[i + 1], words[i + 2]);
            }
            else if("--ei".equals(words[i]))
            {
                String value = words[i + 2];
                // "@array/" has seven characters, so "@array/names" looks up the array resource
                // named names and puts its id.
                intent.putExtra(words[i + 1], value.startsWith("@array/")
                        ? application.getResources().getIdentifier(value.substring(7), "array", application.getPackageName())
                        : Integer.parseInt(value));
            }
            else if("--el".equals(words[i]))
            {
                intent.putExtra(words[i + 1], Long.parseLong(words[i + 2]));
            }
            else if("--ez".equals(words[i]))
            {
                intent.putExtra(words[i + 1], Boolean.parseBoolean(words[i + 2]));
            }
            else
            {
                throw new IllegalArgumentException("Unknown option: " + words[i]);
            }
        }

        return intent;
    }

    /**
     * The host's part until nothing is pending: IntentService workers and background tasks
     * finish, broadcasts reach their receivers, and started services get their intents.
     */
    public void loop()
    {
        boolean busy = true;

        while(busy)
        {
            // Only background tasks that ran, or newly started services, keep the loop going;
            // idling the loopers alone does not.
            busy = false;

            for(ServiceController<? extends Service> controller : services.values())
            {
                if(controller.get() instanceof IntentService)
                {
                    // IntentService keeps its worker Looper in a private field, and idling it runs
                    // the queued onHandleIntent calls.
                    Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(worker).idle();
                }
            }

            busy = (backgroundTasks.runAll() > 0);
            // Idling the main looper delivers queued broadcasts and AsyncTask results, which may
            // start more services for the step below.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;

            while((next = shadowOf(application).getNextStartedService()) != null)
            {
                deliver(next);
                busy = true;
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T deliver(Intent intent)
    {
        String className = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(className);

        if(controller == null)
        {
            try
            {
                // buildService(...).create() runs onCreate once, on the first intent for a class.
                controller = Robolectric.buildService((Class<? extends Service>)Class.forName(className), intent).create();
            }
            catch(ClassNotFoundException e)
            {
                throw new IllegalArgumentException("Unknown service: " + className, e);
            }

            services.put(className, controller);
        }

        // startId grows from 1 across every delivery, so no two starts share an id.
        return (T)controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    private void print()
    {
        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();

        // Each extra prints as key=value through its toString, including a parcelled map.
        for(; printed < broadcasts.size(); printed++)
        {
            Intent broadcast = broadcasts.get(printed);
            StringBuilder line = new StringBuilder(broadcast.getAction());
            Bundle extras = broadcast.getExtras();

            if(extras != null)
            {
                for(String key : extras.keySet())
                {
                    line.append(' ').append(key).append('=').append(extras.get(key));
                }
            }

            System.out.println(line);
        }
    }
}
