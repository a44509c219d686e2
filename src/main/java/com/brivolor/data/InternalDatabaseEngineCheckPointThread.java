/*
 * A daemon thread that wakes about once a second, checks whether the engine's checkpoint interval
 * has passed since the last run, and if so calls checkPoint on the engine while registered with
 * EngineRegistry as an active thread. The interval is read on every pass, so changes take effect
 * without a restart. An interrupt, which the engine's shutDownCallback sends, ends the loop.
 */
package com.brivolor.data;

import com.brivolor.engine.ActiveThread;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.DataResourceException;

/**
 * This thread sits around in a loop checking to see if a checkpoint needs performed.
 */
public class InternalDatabaseEngineCheckPointThread extends Thread
{
  InternalDatabaseEngine ide = null;

  /**
   * Constructs a checkpoint thread and prepares it for running.
   *
   * @param ce the database engine to checkpoint
   */
  public InternalDatabaseEngineCheckPointThread(InternalDatabaseEngine ce)
  {
    ide = ce;
    // Daemon, so this endless loop never keeps the JVM alive on its own.
    setDaemon(true);
    setName("InternalDatabaseEngineCheckPointThread " + ide.getName());
  }

  /**
   * Runs the <code>InternalDatabaseEngine</code>'s checkpoint logic at the configured interval.
   */
  public void run()
  {
    // The first checkpoint comes only after one full interval from thread start.
    long lastTime = System.currentTimeMillis();
    long sleepTime;
    while(true)
    {
      sleepTime = ide.getCheckPointInterval();
      // Zero or less disables checkpoints, but polling continues so an interrupt still ends the
      // thread and re-enabling is noticed.
      if(sleepTime <= 0)
      {
        try
        {
          Thread.sleep(1000);
        }
        catch(ThreadDeath tdd)
        {
          return;
        }
        catch(InterruptedException ie)
        {
          return;
        }
        catch(Throwable t2) { }
      }
      else
      {
        try
        {
          // Intervals of a second or less are raised to 1000 ms.
          if(sleepTime <= 1000)
          {
            sleepTime = 1000;
          }
          Thread.sleep(1000);

          // check time
          ActiveThread at = null;
          // With the default 600000 ms a checkpoint runs once more than ten minutes have passed;
          // the one-second sleep can add up to a second.
          if(System.currentTimeMillis() > lastTime + sleepTime)
          {
            Thread td = null;
            String name = "InternalDatabaseEngineCheckPointThread " + ide.getName();
            try
            {
              String sysLogin = "system";
              td = Thread.currentThread();
              at = new ActiveThread(sysLogin, sysLogin, "127.0.0.1", td, ide.getName(), null, name, "checkPoint", null);
              EngineRegistry.addActiveThread(ide.getName(), at, true);
              ide.checkPoint();
            }
            catch(ThreadDeath tdd)
            {
              throw tdd;
            }
            catch (Throwable t)
            {
              // Checkpoint failures are only logged, so the loop keeps going.
              DataResourceException dre = new DataResourceException("Error during checkpoint: " + t.getMessage(), t);
              Engine.log(dre);
            }
            finally
            {
              if(at != null)
              {
                EngineRegistry.removeActiveThread(ide.getName(), at);
              }
            }
            // Timed from the end of the checkpoint, so a slow checkpoint never triggers an
            // immediate rerun.
            lastTime = System.currentTimeMillis();
          }
        }
        catch(InterruptedException ie)
        {
          Engine.log(getName() + " is ending from InterruptedException...");
          return;
        }
        catch(ThreadDeath tdd)
        {
          Engine.log(getName() + " is ending...");
          return;
        }
        catch(Throwable t)
        {
          DataResourceException dre = new DataResourceException("Error during checkpoint loop: " + t.getMessage(), t);
          Engine.log(dre);
          try
          {
            // Any other loop error pauses five minutes before polling resumes.
            Thread.sleep(300000);
          }
          catch (InterruptedException ie)
          {
            return;
          }
          catch(ThreadDeath tdd)
          {
            return;
          }
          catch(Throwable t2) { }
        }
      }
    }
  }
}
