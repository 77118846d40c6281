package com.cyrobex.madani.sonlikaer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part for the app under Robolectric: binds and starts the real services (one
 * instance per class), runs AsyncTasks and IntentService workers to the end, and gives every media
 * source a duration. Create it before the activity.
 */
public class Host {
  /** Duration in ms of every media source. */
  public static final int DURATION = 30000;

  private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private final Map<String, Integer> lastStartIds = new HashMap<>();
  private final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
  private final Set<String> bound = new HashSet<>();
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private final Queue<Future<?>> tasks = new ConcurrentLinkedQueue<>();
  private int nextStartId;

  public Host() {
    ReflectionHelpers.setField(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
        "serviceConnectionDataForIntent", new BinderMap());
    ShadowPausedAsyncTask.overrideExecutor(task -> tasks.add(pool.submit(task)));
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    // Each openFd gives a new FileDescriptor, so a descriptor source is known by its offset alone.
    DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
  }

  /** The shadows' key of a bundled asset that the app opens with openFd: for ShadowMediaMetadataRetriever
   * .addMetadata (tags) or ShadowMediaPlayer.addMediaInfo (a duration other than DURATION). */
  public DataSource assetSource(String path) throws IOException {
    AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path);
    DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    afd.close();
    return source;
  }

  /** The running instance of a service class, created on first use. */
  public <T extends Service> T service(Class<T> cls) {
    return cls.cast(controller(cls.getName()).get());
  }

  /** Runs started services, the main looper and background work until nothing more happens. */
  public void pump() {
    for (int round = 0; round < 200; round++) {
      boolean busy = deliver();
      shadowOf(Looper.getMainLooper()).idle();
      busy |= waitBackground();
      for (String name : services.keySet().toArray(new String[0])) {
        destroyIfStopped(name);
      }
      if (!busy && shadowOf(Looper.getMainLooper()).isIdle() && shadowApp.peekNextStartedService() == null) {
        return;
      }
    }
    throw new IllegalStateException("the app did not settle");
  }

  /** Lets ms of clock time pass in 100 ms steps, pumping after each. */
  public void advance(long ms) {
    for (long t = 0; t < ms; t += 100) {
      shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
      pump();
    }
  }

  private ServiceController<? extends Service> controller(String name) {
    ServiceController<? extends Service> controller = services.get(name);
    if (controller == null) {
      Class<?> cls = ReflectionHelpers.loadClass(Host.class.getClassLoader(), name);
      controller = Robolectric.buildService(cls.asSubclass(Service.class)).create();
      services.put(name, controller);
    }
    return controller;
  }

  private boolean deliver() {
    boolean any = false;
    Intent intent;
    while ((intent = shadowApp.getNextStartedService()) != null) {
      any = true;
      // bindService queues its intent with the started ones; it is no start.
      if (bindIntents.remove(intent)) {
        continue;
      }
      String name = intent.getComponent().getClassName();
      Service service = controller(name).get();
      ShadowService shadow = Shadow.extract(service);
      // Cleared so that a later stopSelf() (id -1) or stopSelf(id) can be told apart.
      ReflectionHelpers.setField(shadow, "selfStopped", false);
      ReflectionHelpers.setField(shadow, "stopSelfId", -1);
      lastStartIds.put(name, ++nextStartId);
      service.onStartCommand(intent, 0, nextStartId);
      destroyIfStopped(name);
    }
    while ((intent = shadowApp.getNextStoppedService()) != null) {
      any = true;
      destroy(intent.getComponent().getClassName());
    }
    return any;
  }

  /** stopSelf() (id -1) or stopSelf(the last start id) ends an unbound service, as on Android. */
  private void destroyIfStopped(String name) {
    ShadowService shadow = Shadow.extract(services.get(name).get());
    int id = shadow.getStopSelfId();
    if (shadow.isStoppedBySelf() && (id == -1 || Integer.valueOf(id).equals(lastStartIds.get(name)))) {
      destroy(name);
    }
  }

  /** A bound service lives on (the app binds for as long as it runs). */
  private void destroy(String name) {
    ServiceController<? extends Service> controller = bound.contains(name) ? null : services.remove(name);
    if (controller != null) {
      lastStartIds.remove(name);
      controller.destroy();
    }
  }

  private boolean waitBackground() {
    boolean any = false;
    Future<?> task;
    while ((task = tasks.poll()) != null) {
      any = true;
      try {
        task.get(30, TimeUnit.SECONDS);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
        any |= !shadowOf(looper).isIdle();
        try {
          shadowOf(looper).idle();
        } catch (RuntimeException e) {
          // a quitting looper (its IntentService was destroyed) runs nothing more
        }
      }
    }
    return any;
  }

  /** Stands for ShadowInstrumentation's binder map: a bind to a component gets what the real
   * service's onBind returns for that intent (once per intent, as on Android). */
  private class BinderMap extends HashMap<Object, Object> {
    @Override
    public Object getOrDefault(Object key, Object fallback) {
      Intent intent = ((Intent.FilterComparison)key).getIntent();
      ComponentName name = intent.getComponent();
      if (name == null) {
        return fallback;
      }
      bindIntents.add(intent);
      bound.add(name.getClassName());
      if (!containsKey(key)) {
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name,
            controller(name.getClassName()).get().onBind(intent));
      }
      return get(key);
    }
  }
}
