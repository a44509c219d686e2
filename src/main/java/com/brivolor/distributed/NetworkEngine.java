package com.brivolor.distributed;

import com.brivolor.data.DispatchTransaction;
import com.brivolor.data.GUIDId;
import com.brivolor.data.Id;
import com.brivolor.data.RemoteTransaction;
import com.brivolor.data.StringPair;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.SafeRandom;
import com.brivolor.io.SerialUtility;
import com.brivolor.io.memory.MemoryResource;
import com.brivolor.io.xml.XMLUtility;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This type of engine can be used by DistributedEngine objects to start in
 * distributed mode.  Methods called on objects accessed by this engine will be
 * sent to remote sources to execute them and return the results back.  Load
 * balance engines can be configured to access the remote sources.
 */
public class NetworkEngine extends DistributedEngine
{

    /**
     * @return true if the engine can be started with only the selected license, false otherwise
     * @exception InitializeException is thrown when the license cannot be determined.
     */
    @Override
    public boolean isLicensed( ) throws InitializeException
    {

        return true;
    }

    /**
     * This method is called each time the initialize method is called.  This
     * method is called before the initialize is processed but after the Engine
     * Initializer has been set.
     * @exception InitializeException is thrown when an initialize error occurs.
     */
    @Override
    protected void initializeCallback( ) throws InitializeException
    {
        boolean checkLoadBalanceEnginesOnStart = false;
        if ( checkLoadBalanceEnginesOnStart )
            getLoadBalancedEngines( );
        //Check if there are any protocol engines set.
        String protocols[] = getProtocolEngineNames( );
        if ( protocols != null && protocols.length > 0 )
        {
            for( int i = 0; i < protocols.length; i++ )
            {
                if ( protocols[i] != null )
                {
                    Engine protEngine = EngineRegistry.getEngine( protocols[i] );
                    //Protocol engine isn't registered.
                    //Start it.
                    if ( protEngine == null )
                    {
                        try
                        {
                            protEngine = XMLEngine.startEngineFromXML( protocols[i] );
                        }
                        catch( InitializeException ie )
                        {
                            String msg = ie.getMessage( );
                            //XML does not exist for the protocol engine... create it.
                            //Create a large buffer protocol for now.
                            if ( msg != null && msg.indexOf( "does not exist." ) > 0 )
                            {
                                log( "Protocol engine '" + protocols[i] + "' does not exist.  Creating as a Large Buffer Protocol Engine.", "info" );
                                protEngine = new LargeBufferProtocolEngine( protocols[i] );
                            }
                            else
                                throw ie;
                        }
                    }
                }
            }
        }
    }

    /**
     * Default name of this engine.
     */
    public static final transient String DEFAULT_NAME = "Network Engine";

    private MemoryResource loadBalanceCache = null;
    /**
     * Shared by every NetworkEngine instance. It maps each thread to the list of engines currently
     * in a local call on it. All access synchronizes on the map itself.
     */
    private static HashMap callingThreads = new HashMap( );

    /**
     * Creates a new Network Engine.
     */
    public NetworkEngine( )
    {
        super( );
    }

    /**
     * Creates a new Network Engine.
     * @param name is the name of the new engine.
     * @exception InitializeException is thrown when the name is already used
     * or when the engine cannot be initialized.
     */
    public NetworkEngine( String name ) throws InitializeException
    {
        super( name );
    }


    /**
     * Creates a new Network Engine with XML properties
     * @param name is the name of the new engine.
     * @param props are the XML of the properties as defined by NetworkEngineInitializer.
     * @exception InitializeException is thrown when the name is already used
     * or when the engine cannot be initialized.
     */
    public NetworkEngine( String name, String props ) throws InitializeException
    {
        super( name, props );
    }

    /**
     * Creates a new Network Engine with the supplied initializer.
     * @param name is the name of the new engine.
     * @param dei defines the properties and defaults of the engine.
     * @exception InitializeException is thrown when the name is already used
     * or when the engine cannot be initialized.
     */
    public NetworkEngine( String name, NetworkEngineInitializer dei ) throws InitializeException
    {
        super( name, dei );
    }

    /**
     * Retrieves Engine Initializer from an XML engine.
     *
     * @param engineName is the name of the engine to retrieve the properties of.
     * @return is the Engine Initializer with the properties of the engine.
     * @exception DataResourceException is thrown when the XML for the engine cannot be retrieved.
     */
    public EngineInitializer getXMLProperties( String engineName ) throws DataResourceException
    {
        EngineInitializer ei = XMLEngine.getEngineInitializerFromXML( engineName );
        return ei;
    }

    /**
     * Convenience method to get a NetworkEngine from the engine registry
     * with error handling built-in.
     * @param value is the name of the NetworkEngine registered to get.
     * @return the NetworkEngine registered by the name supplied.
     * @exception DataResourceException is thrown when the engine is null or
     * isn't a NetworkEngine.
     */
    public static final NetworkEngine getNetworkEngine(String value) throws DataResourceException
    {

        Engine en = EngineRegistry.getEngine( value );
        // A missing engine and an engine of another type are reported with different messages.
        if ( en instanceof NetworkEngine )
        {
            return (NetworkEngine) en;
        }
        else if ( en == null )
        {
            throw new DataResourceException( "There is no network engine registered " +
                                             "with the name '" + value + "'." );
        }
        else
        {
            throw new DataResourceException( "The engine registered with the name '" +
                                             value + "' is not a Network Engine." );
        }
    }

    /**
     * Call a remote engine starting with the network proxy on this engine.
     * This entry point allows a remote engine send calls to this engine to
     * forward on to another distributed engine in the network.  The method
     * name must be provided in order to call the correct remote method
     * on the remote engine.
     * @param remoteEngineName is the name of the remote engine to call.
     * @param remoteEngineGUID is the GUID of the remote engine.
     * @param methodName is the name of the method that was called so that the
     * network proxy engine can send the call to the remote.
     * @param parms is default parameters to send to the remote engine via
     * the network proxy engine.
     * @return is the result sent back from the remote engine.
     * @exception DataResourceException is thrown when a critical error occurs
     * when trying to communicate with the remote source.
     */
    public Serializable callNetworkProxy( String remoteEngineName,
                                          String remoteEngineGUID,
                                          String methodName,
                                          Serializable parms[] ) throws DataResourceException
    {

        // Proxy calls are always sent as a GET for the named remote engine.
        DispatchPacket dp = new DispatchPacket( );
        dp.setDispatchType( DispatchType.GET );
        dp.setMethodName( methodName );
        Serializable pars[] = parms;
        dp.setArguments( pars );
        dp.appendCallEngine( remoteEngineName, remoteEngineGUID );
        dp.setCallingEngine( this );

        try
        {
            String nn = getProxyNetworkEngineName( );
            // The proxy engine is created when no engine has its name. If a different kind of
            // engine holds the name, ne stays null and callNetworkEngine rejects the call.
            Engine eng = EngineRegistry.getEngine( nn );
            NetworkEngine ne = null;
            if ( eng instanceof NetworkEngine )
            {
                ne = (NetworkEngine) eng;
            }
            else if ( eng == null )
            {
                ne = new NetworkEngine( nn );
            }

            Serializable res = callNetworkEngine( dp, ne );
            return res;
        }
        catch( InitializeException des )
        {
            throw new DataResourceException( des.getMessage( ), des );
        }

    }

    /**
     * A helper method to call local engines and process the results properly.
     * The first registered engine that has the object of the packet is called.
     * @param dp is the DispatchPacket to process.
     * @return the result send back from the local engine.
     * @exception DataResourceException is thrown when a critical error occurs
     * while trying to access the local engine.
     */
    protected Serializable callLocal( DispatchPacket dp ) throws DataResourceException
    {
        // Unlike findLocalEngineWithObject, a failing hasObject check here is not caught and ends
        // the call.
        Engine engine = null;
        Engine egs[] = EngineRegistry.getEngines( );
        Id id = dp.getObjectId( );
        if ( egs != null )
        {
            for( int i = 0; i < egs.length; i++ )
            {
                if ( egs[i] != null )
                {
                    if ( egs[i].hasObject( id ) )
                    {
                        engine = egs[i];
                        break;
                    }
                }
            }
        }
        return callLocal( dp, engine );
    }

    protected Serializable callLocal( DispatchPacket dp, Engine engine ) throws DataResourceException
    {
        Serializable result = null;
        String methodName = dp.getMethodName( );
        Serializable parameters[] = dp.getArguments( );

        // The calling thread is recorded for this engine only while the reflective call runs. That
        // is what lets hasAlreadyCalled detect re-entry. The removal sits in finally so a failing
        // call cannot leave the thread marked, which would make later calls on it return packets
        // unprocessed.
        addCallingThread( this, Thread.currentThread( ) );
        try
        {
            Object res = SerialUtility.callUsingReflection( engine, methodName, parameters );
            // A result that isn't Serializable is dropped and null is returned.
            if ( res instanceof Serializable )
                result = (Serializable) res;
            return result;
        }
        finally
        {
            removeCallingThread( this, Thread.currentThread( ) );
        }
    }

    protected static void addCallingThread( NetworkEngine ne, Thread td )
    {
        synchronized( callingThreads )
        {
            ArrayList obj = (ArrayList) callingThreads.get( td );
            if ( obj == null )
            {
                obj = new ArrayList( 2 );
                obj.add( ne );
                callingThreads.put( td, obj );
            }
            else
            {
                obj.add( ne );
            }
        }
    }

    protected static void removeCallingThread( NetworkEngine ne, Thread td )
    {
        synchronized( callingThreads )
        {
            ArrayList obj = (ArrayList) callingThreads.get( td );
            if ( obj != null )
            {
                obj.remove( ne );
                // The thread's entry is dropped once its list is empty, so threads that have
                // finished their calls are not kept as keys.
                if ( obj.size( ) <= 0 )
                    callingThreads.remove( td );
            }
        }
    }

    protected static boolean hasAlreadyCalled( NetworkEngine ne, Thread td )
    {
        synchronized( callingThreads )
        {
            ArrayList obj = (ArrayList) callingThreads.get( td );
            if ( obj != null )
            {
                for( int i = 0; i < obj.size( ); i++ )
                {
                    // Matches by identity, so only this very engine instance counts as already
                    // called, not an equal one.
                    if ( obj.get( i ) == ne )
                        return true;
                }
                return false;
            }
            else
                return false;
        }
    }

    /**
     * Returns the first public method, in getMethods order, whose name matches and whose parameter
     * count equals the argument count. A null argument class matches any non-primitive parameter;
     * any other class must be assignable to the parameter type. Primitive parameters never match
     * boxed argument classes. For example, arguments ("a", null) match m(String, Object) but
     * neither m(String, int) nor m(String).
     */
    private static Method findCompatibleMethod( Class c, String mn, Class[] cls )
    {
        // With no argument classes only zero-parameter methods can match.
        int n = ( cls == null ) ? 0 : cls.length;
        Method mds[] = c.getMethods( );
        for( int i = 0; i < mds.length; i++ )
        {
            Class pts[] = mds[i].getParameterTypes( );
            if ( !mds[i].getName( ).equals( mn ) || pts.length != n )
                continue;
            boolean ok = true;
            for( int j = 0; j < n && ok; j++ )
            {
                if ( cls[j] == null )
                    ok = !pts[j].isPrimitive( );
                else
                    ok = pts[j].isAssignableFrom( cls[j] );
            }
            if ( ok )
                return mds[i];
        }
        return null;
    }

    /**
     * Finds the local engine with the object referenced by the passed dispatch
     * packet.  Null is returned if none of the local engines have a reference
     * to the object.
     * @param dp is the dispatch packet to get the object id of the object to
     * find.
     * @return the local engine with the object or null if no engine has the
     * object.
     */
    protected Engine findLocalEngineWithObject( DispatchPacket dp )
    {
        Engine egs[] = EngineRegistry.getEngines( );
        Id id = dp.getObjectId( );
        if ( egs != null && id != null )
        {
            for( int i = 0; i < egs.length; i++ )
            {
                // Load balance engines are skipped because they reach remote objects rather than
                // local ones. A failing hasObject check is recorded on the packet and the search
                // goes on to the next engine.
                if ( egs[i] != null && !( egs[i] instanceof LoadBalanceEngine ) )	//A load balance engine reaches remote objects.
                {
                    try
                    {
                        if ( egs[i].hasObject( id ) )
                        {
                            return egs[i];
                        }
                    }
                    catch( DataResourceException dre )
                    {
                        dp.appendCallException( dre );
                    }
                }
            }
        }
        //An engine name may be set such as may be set in a
        //Network Proxy engine when a remote is request on this
        //engine.
        String ce = dp.getCallEngine( );
        // Falls back to the engine named on the packet, such as the one set by callNetworkProxy.
        // The name is removed from the packet once resolved, so it is used only once.
        if ( ce != null )
        {
            Engine en = EngineRegistry.getEngine( ce );
            if ( en != null )
            {
                dp.removeCallEngine( ce );
                return en;
            }
        }
        return null;
    }

    /**
     * Finds a local engine that can save the new hierarchy object of the
     * dispatch packet.  Null is returned if none of the local engines can
     * handle the save.
     * This method should only be used when the object doesn't have a valid key
     * set and therefore cannot be found as existing "with the object."
     * @param dp is the dispatch packet to get the object from.
     * @return the local engine that will allow the hierarchy save or null if
     * no engine can handle the save.
     */
    protected Engine findLocalEngineToSaveNewObject( DispatchPacket dp )
    {
        Engine egs[] = EngineRegistry.getEngines( );
        dp.getObjectId( );
        if ( egs != null )
        {
            HierarchyObject ho = null;
            Serializable args[] = dp.getArguments( );
            if ( args != null && args.length > 0 )
            {
                // Only a leading HierarchyObject argument is considered for the save.
                if ( args[0] instanceof HierarchyObject )
                {
                    ho = (HierarchyObject) args[0];
                }
            }
            if ( ho != null )
            {
                for( int i = 0; i < egs.length; i++ )
                {
                    if ( egs[i] != null )
                    {
                        try
                        {
                            if ( egs[i].canSaveObject( ho ) )
                            {
                                return egs[i];
                            }
                        }
                        catch( DataResourceException dre )
                        {
                            dp.appendCallException( dre );
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Calls a Remote engine with the object referenced by the passed dispatch
     * packet.
     * @param dp is the dispatch packet to send to the remote engine.
     * @param remoteProtocolEngineName is the name of the ProtocolEngine used
     * to send the call.
     * @return is the result obtained from the remote engine.
     * @exception DataResourceException is thrown when the remote is unable to
     * send the call to the remote for any of the following reasons:
     *  - The remote protocol engine cannot be started.
     *  - The remote protocol engine is not a Client Protocol Engine.
     *  - Communication with the remote engine failed for any reason.
     */
    public DispatchPacket callRemote( DispatchPacket dp, String remoteProtocolEngineName ) throws DataResourceException
    {
        DispatchPacket res = null;

        Engine protEng = EngineRegistry.getEngine( remoteProtocolEngineName );

        if ( protEng == null )
        {
            try
            {
                protEng = XMLEngine.startEngineFromXML( remoteProtocolEngineName );
            }
            catch( InitializeException ie )
            {
                throw new DataResourceException( ie.getMessage( ), ie );
            }
        }

        // Only client protocol engines can send a packet to a remote engine.
        if ( protEng instanceof ClientProtocolEngineInterface )
        {
            ClientProtocolEngineInterface pe = (ClientProtocolEngineInterface) protEng;
            try
            {
                res = pe.callRemote( dp );
                return res;
            }
            catch( ThreadDeath tdd )
            {
                throw tdd;
            }
            catch( Throwable t )
            {
                // The message of the failure is kept but the failure itself is not attached as the
                // cause.
                throw new DataResourceException( "An error occurred while trying to call '" + dp.getMethodName( ) + "' on remote engine with source engine '" + dp.getCallEngine( ) + "'.  Error: " + t.getMessage( ) );
            }
        }
        else
        {
            throw new DataResourceException( "'" + remoteProtocolEngineName + "' is not a valid ProtocolEngine." );
        }
    }


    /**
     * Performs a method call with the information passed in the dispatch
     * packet.  When the call is completed, the exceptions and/or results
     * are stored back in the dispatch packet so they may be processed by the
     * caller of this method.
     * We will attempt to call a method locally first.  If it fails then we
     * attempt to call remotely.  Saves and deletes are also sent to the load
     * balance engines bound to the calling engine that allow them.  The
     * dispatch packet may contain exceptions from both the local calls and/or
     * remote calls.
     *
     * @param dp is the dispatch packet containing the data necessary to call
     * the supplied dispatch engine.
     * @return the dispatch packet with the results and/or exceptions of the
     * call made.  It may be flagged with errors.
     * @exception DataResourceException is thrown when an internal error occurs
     * while processing the packet to call.
     */
    @Override
    public DispatchPacket call( DispatchPacket dp ) throws DataResourceException
    {
        DistributedEngine localEngine = dp.getCallingEngine( );
        LoadBalanceEngine lb = null;
        boolean existed = false;

        // This engine is already inside a local reflective call on this thread, so the call has
        // come back into it from the engine it dispatched to. Returning the packet untouched stops
        // an endless loop; the guard is set and cleared around every callLocal.
        if ( hasAlreadyCalled( this, Thread.currentThread( ) ) )
            return dp;
        // This check must run before appendCallNetworkEngine below; once this engine's GUID is on
        // the packet the test would always be true. A true value means the packet has already
        // passed through this engine, so remote dispatch is not tried again from here.
        if ( dp.doesNetworkEngineGuidExist( this.getGUID( ) ) )
            existed = true;

        dp.appendCallNetworkEngine( this );

        if ( dp.getDispatchType( ).equals( DispatchType.GET ) )
        {
            Engine localRemoteEngine = null;
            localRemoteEngine = findLocalEngineWithObject( dp );
            //Look below holds the logic to load remote objects if the local
            //can't handle them.
            if ( localRemoteEngine != null )
            {
                Serializable result = null;
                result = callLocal( dp, localRemoteEngine );
                dp.appendResults( result );
            }
            else
            {

                // The remote engines have already been tried for this packet, so it is returned
                // without results from here.
                if ( existed )	//The remote dispatch has already been tried.
                {
                    return dp;
                }
                else	//Try the local engines and then the remote ones.
                {

                    if ( localEngine == null )
                    {
                        Engine egs[] = EngineRegistry.getEngines( );
                        if ( egs != null )
                        {
                            String mn = dp.getMethodName( );
                            Serializable args[] = dp.getArguments( );
                            // Left null when there are no arguments, so only zero-parameter
                            // methods match. A null argument leaves its class null, which matches
                            // any object parameter.
                            Class cls[] = null;
                            if ( args != null )
                            {
                                cls = new Class[args.length];
                                for( int i = 0; i < args.length; i++ )
                                {
                                    if ( args[i] != null )
                                    {
                                        cls[i] = args[i].getClass( );
                                    }
                                }
                            }
                            // With no calling engine, the first registered engine with a matching
                            // public method handles the get. Any failure other than ThreadDeath is
                            // dropped and the next engine is tried. Only success returns; if every
                            // engine fails, the remote path below runs.
                            for( int i = 0; i < egs.length; i++ )
                            {
                                if ( egs[i] != null )
                                {
                                    try
                                    {
                                        Method md;
                                        md = findCompatibleMethod( egs[i].getClass( ), mn, cls );
                                        if ( md != null )
                                        {
                                            Serializable result = null;
                                            result = callLocal( dp, egs[i] );
                                            dp.appendResults( result );
                                            return dp;
                                        }
                                    }
                                    catch( ThreadDeath tdd )
                                    {
                                        throw tdd;
                                    }
                                    catch( Throwable e )
                                    {
                                        //Do nothing
                                    }
                                }
                            }
                        }
                    }

                    String ignore[] = new String[0];

                    do
                    {
                        // Without a calling engine no load balance engine is looked up. Each load
                        // balance engine that lacks a network engine is added to ignore and the
                        // lookup repeats. When none remains, the first protocol engine is tried
                        // once and the loop ends because lb is null. An exception from the lookup
                        // itself leaves call without trying the protocol engines.
                        lb = ( localEngine != null ) ? getLoadBalancedRemoteEngine( dp, localEngine, ignore ) : null;
                        if ( lb != null )
                        {
                            String netEng = lb.getNetworkEngineName( );
                            if ( netEng != null )
                            {
                                NetworkEngine ne = getNetworkEngine( netEng );
                                try
                                {
                                    // The packet returned by the remote replaces dp. When
                                    // callRemote throws, the error is appended to the packet as it
                                    // was before the call.
                                    dp = ne.callRemote( dp, lb.getRemoteProtocolEngineName( ) );
                                }
                                catch( DataResourceException dre )
                                {
                                    dp.appendCallException( dre );
                                }
                                catch( ThreadDeath tdd )
                                {
                                    throw tdd;
                                }
                                catch( Throwable dre )
                                {
                                    dp.appendCallException( new DataResourceException( dre.getMessage( ), dre ) );
                                }
                                // Only the first load balance engine with a network engine is
                                // tried. Its failure is recorded on the packet and does not lead
                                // on to another engine.
                                return dp;
                            }
                            else
                            {
                                DataResourceException dre = new DataResourceException( "The LoadBalanceEngine '" + lb.getName( ) + "' doesn't have a valid NetworkEngine set." );
                                dp.appendCallException( dre );
                                ignore = (String[]) ArrayUtility.incrementArraySize( ignore );
                                ignore[ignore.length - 1] = lb.getName( );
                            }
                        }
                        else
                        {
                            NetworkEngine ne = this;
                            try
                            {
                                String pes[] = getProtocolEngineNames( );
                                if ( pes != null && pes.length > 0 )
                                {
                                    dp = ne.callRemote( dp, pes[0] );
                                }
                            }
                            catch( DataResourceException dre )
                            {
                                dp.appendCallException( dre );
                            }
                            catch( ThreadDeath tdd )
                            {
                                throw tdd;
                            }
                            catch( Throwable dre )
                            {
                                dp.appendCallException( new DataResourceException( dre.getMessage( ), dre ) );
                            }
                        }
                    } while( lb != null );

                    return dp;
                }
            }
        }
        else if ( dp.getDispatchType( ).equals( DispatchType.EXECUTE ) )
        {
            // EXECUTE is never run locally. It goes only through the first protocol engine, and
            // with no protocol engines the packet comes back with neither results nor exceptions.
            if ( existed ) //The remote dispatch has already been tried.
            {
                return dp;
            }
            else //Send the call through the first protocol engine.
            {
                String ignore[] = new String[0];
                NetworkEngine ne = this;

                try
                {
                    String pes[] = getProtocolEngineNames( );
                    if ( pes != null && pes.length > 0 )
                    {
                        dp = ne.callRemote( dp, pes[0] );
                    }
                }
                catch( DataResourceException dre )
                {
                    dp.appendCallException( dre );
                }
                catch( ThreadDeath tdd )
                {
                    throw tdd;
                }
                catch( Throwable dre )
                {
                    dp.appendCallException( new DataResourceException( dre.getMessage( ), dre ) );
                }
                return dp;
            }
        }
        else if ( dp.getDispatchType( ).equals( DispatchType.MULTIPLE_GET ) && !existed )
        {
            //Call every local engine with the method and then the remote ones.
            Engine egs[] = EngineRegistry.getEngines( );
            if ( egs != null )
            {
                String mn = dp.getMethodName( );
                Serializable args[] = dp.getArguments( );
                Class cls[] = null;
                if ( args != null )
                {
                    cls = new Class[args.length];
                    for( int i = 0; i < args.length; i++ )
                    {
                        if ( args[i] != null )
                        {
                            cls[i] = args[i].getClass( );
                        }
                    }
                }
                for( int i = 0; i < egs.length; i++ )
                {
                    if ( egs[i] != null )
                    {
                        try
                        {
                            Method md;
                            md = findCompatibleMethod( egs[i].getClass( ), mn, cls );
                            if ( md != null )
                            {
                                Serializable result = null;
                                result = callLocal( dp, egs[i] );
                                dp.appendResults( result );
                            }
                        }
                        catch( ThreadDeath tdd )
                        {
                            throw tdd;
                        }
                        catch( Throwable e )
                        {
                            //Do nothing
                        }
                    }
                }
            }
            boolean foundOneReplicated = false;
            String ignore[] = new String[0];
            LoadBalanceEngine remoteEngines[] = null;
            // With no calling engine or no bound load balance engines, the call goes through the
            // first protocol engine. The results of the local engines are then carried on only by
            // whatever packet the remote returns.
            remoteEngines = ( localEngine != null ) ? getLoadBalancedRemoteEngines( dp, localEngine, null ) : null;
            //There are no remote engines to check just go remote.
            if ( remoteEngines == null )
            {
                NetworkEngine ne = this;
                try
                {
                    String pes[] = getProtocolEngineNames( );
                    if ( pes != null && pes.length > 0 )
                    {
                        dp = ne.callRemote( dp, pes[0] );
                    }
                }
                catch( DataResourceException dre )
                {
                    dp.appendCallException( dre );
                }
                catch( ThreadDeath tdd )
                {
                    throw tdd;
                }
                catch( Throwable dre )
                {
                    dp.appendCallException( new DataResourceException( dre.getMessage( ), dre ) );
                }

                return dp;
            }

            for( int i = 0; i < remoteEngines.length; i++ )
            {
                lb = remoteEngines[i];
                if ( lb != null )
                {
                    boolean rep = lb.isReplicationEnabled( );
                    // After a replication-enabled engine has been called, further
                    // replication-enabled engines are skipped while non-replicating ones are still
                    // called. Calling a non-replicating engine resets the flag. For example, with
                    // [R1, R2, N, R3] the calls go to R1, N and R3.
                    if ( !foundOneReplicated || ( foundOneReplicated && !rep ) )
                    {
                        foundOneReplicated = rep;
                        String netEng = lb.getNetworkEngineName( );
                        if ( netEng != null )
                        {
                            NetworkEngine ne = getNetworkEngine( netEng );
                            try
                            {
                                dp = ne.callRemote( dp, lb.getRemoteProtocolEngineName( ) );
                            }
                            catch( DataResourceException dre )
                            {
                                dp.appendCallException( dre );
                            }
                            catch( ThreadDeath tdd )
                            {
                                throw tdd;
                            }
                            catch( Throwable dre )
                            {
                                dp.appendCallException( new DataResourceException( dre.getMessage( ), dre ) );
                            }
                        }
                        else
                        {
                            DataResourceException dre = new DataResourceException( "The LoadBalanceEngine '" + lb.getName( ) + "' doesn't have a valid NetworkEngine set." );
                            dp.appendCallException( dre );
                        }
                    }
                    ignore = (String[]) ArrayUtility.incrementArraySize( ignore );
                    ignore[ignore.length - 1] = lb.getName( );
                }
            }
        }
        else if ( dp.getDispatchType( ).equals( DispatchType.LOCAL_GET ) )
        {
            Engine localRemoteEngine = null;
            localRemoteEngine = findLocalEngineWithObject( dp );
            if ( localRemoteEngine != null )
            {
                Serializable result = null;
                result = callLocal( dp, localRemoteEngine );
                dp.appendResults( result );
            }
            else
            {
                // LOCAL_GET never goes remote. A missing object is recorded on the packet, which
                // callNetworkEngine throws when there are no results.
                DataResourceException dre = new DataResourceException( "The object '" + dp.getObjectId( ) + "' doesn't exist in any local engines." );
                dp.appendCallException( dre );
            }
        }
        else //LOCAL SAVE, Local DELETE, SAVE, DELETE
        {
            Engine localRemoteEngine = null;
            if ( dp.getDispatchType( ).equals( DispatchType.LOCAL_DELETE ) || dp.getDispatchType( ).equals( DispatchType.DELETE ) )
            {
                //Deletes can only be called directly on an id.  See if we
                //have an engine with the object already.  If not, we will
                //call remote engines to try to delete.
                if ( dp.getObjectId( ) != null )
                {
                    localRemoteEngine = findLocalEngineWithObject( dp );
                }
                else
                {
                    // A delete without an id fails before any transaction is opened.
                    throw new DataResourceException( "A valid id must be supplied for the object to delete." );
                }
            }
            else
            {
                //See if we have an engine with the object already.
                if ( dp.getObjectId( ) != null )
                {
                    localRemoteEngine = findLocalEngineWithObject( dp );
                }
                else
                {
                    localRemoteEngine = findLocalEngineToSaveNewObject( dp );
                }
            }
            if ( localRemoteEngine != null )
            {
                Serializable result = null;

                // Only the non-local SAVE and DELETE open a distributed transaction here. The
                // local variants rely on any transaction already bound to the thread.
                if ( dp.getDispatchType( ).equals( DispatchType.DELETE ) || dp.getDispatchType( ).equals( DispatchType.SAVE ) )	//Wrap the delete/save call in a dispatch transaction
                {
                    DispatchTransaction.registerDistributedTransaction( );
                }

                try
                {
                    result = callLocal( dp, localRemoteEngine );
                }
                catch( DataResourceException t )
                {
                    // A failed local save or delete rolls back the thread's transaction and
                    // detaches it before the original exception is rethrown. A rollback failure is
                    // only recorded on the packet, so it does not replace the original error.
                    RemoteTransaction rt = DispatchTransaction.getRemoteTransaction( );
                    if ( rt != null )
                    {
                        try
                        {
                            rt.rollback( );
                        }
                        catch( DataResourceException t2 )
                        {
                            dp.appendCallException( t2 );
                        }
                    }
                    DispatchTransaction.removeRemoteTransaction( Thread.currentThread( ) );

                    throw t;
                }

                // LOCAL_SAVE and LOCAL_DELETE commit at once. SAVE and DELETE hand the transaction
                // to the packet so callNetworkEngine can commit or roll it back after the remote
                // engines have answered. The transaction is detached from the thread either way,
                // so it is not picked up by a later call.
                RemoteTransaction rt = DispatchTransaction.getRemoteTransaction( );
                if ( rt != null )
                {
                    DispatchTransaction.removeRemoteTransaction( rt );
                    if ( dp.getDispatchType( ).equals( DispatchType.LOCAL_DELETE ) || dp.getDispatchType( ).equals( DispatchType.LOCAL_SAVE ) )
                    {
                        rt.commit( );
                    }
                    else
                    {
                        dp.appendTransaction( rt );
                    }
                }

                dp.appendResults( result );
            }

            // After a local save succeeds, only replication-enabled load balance engines receive
            // the save as well. Without a local engine, the first engine returned gets it and then
            // only replication-enabled ones. Deletes never set the flag, so every returned engine
            // gets the delete. For example, after a local save with engines [R, N], where only R
            // replicates, only R is called.
            boolean foundOneReplicated = false;
            if ( localRemoteEngine != null && !( dp.getDispatchType( ).equals( DispatchType.LOCAL_DELETE ) || dp.getDispatchType( ).equals( DispatchType.DELETE ) ) )
            {
                foundOneReplicated = true;
            }
            if ( !existed )	//Only go remote if the remote dispatch hasn't been tried.
            {

                // Save and delete need a calling engine here, because the lookup throws when it is
                // null.
                LoadBalanceEngine lbs[] = getLoadBalancedRemoteEngines( dp, localEngine, null );
                if ( lbs != null && lbs.length > 0 )
                {
                    for( int i = 0; i < lbs.length; i++ )
                    {
                        boolean rep = lbs[i].isReplicationEnabled( );
                        if ( !foundOneReplicated || ( foundOneReplicated && rep ) )
                        {
                            if ( !( dp.getDispatchType( ).equals( DispatchType.LOCAL_DELETE ) || dp.getDispatchType( ).equals( DispatchType.DELETE ) ) )
                            {
                                foundOneReplicated = true;
                            }
                            String netEng = lbs[i].getNetworkEngineName( );
                            if ( netEng != null )
                            {
                                NetworkEngine ne = getNetworkEngine( netEng );
                                try
                                {
                                    dp = ne.callRemote( dp, lbs[i].getRemoteProtocolEngineName( ) );
                                }
                                catch( DataResourceException dre )
                                {
                                    if ( dp.getDispatchType( ).equals( DispatchType.LOCAL_DELETE ) || dp.getDispatchType( ).equals( DispatchType.DELETE ) )
                                    {
                                        if ( lbs[i].getAllowDeleteFailure( ) )	//We handle the error by setting it to non-critical.
                                        {
                                            // Type 1 marks the error as non-critical.
                                            // callNetworkEngine only rolls back and throws for
                                            // exceptions of type 0, so this lets the save or
                                            // delete stand despite the failed replica.
                                            dre.setType( (byte) 1 );
                                            dp.appendCallException( dre );
                                        }
                                        else	//If we don't allow replication failure then we treat it as a normal error and rollback.
                                        {
                                            dp.appendCallException( dre );
                                        }
                                    }
                                    else
                                    {
                                        if ( lbs[i].getAllowSaveFailure( ) )	//We handle the error by setting it to non-critical.
                                        {
                                            dre.setType( (byte) 1 );
                                            dp.appendCallException( dre );
                                        }
                                        else	//If we don't allow replication failure then we treat it as a normal error and rollback.
                                        {
                                            dp.appendCallException( dre );
                                        }
                                    }
                                }
                            }
                            else
                            {
                                DataResourceException dre = new DataResourceException( "The LoadBalanceEngine '" + lbs[i].getName( ) + "' doesn't have a valid NetworkEngine set." );
                                if ( dp.getDispatchType( ).equals( DispatchType.LOCAL_DELETE ) || dp.getDispatchType( ).equals( DispatchType.DELETE ) )
                                {
                                    if ( lbs[i].getAllowDeleteFailure( ) )	//We handle the error by setting it to non-critical.
                                    {
                                        dre.setType( (byte) 1 );
                                        dp.appendCallException( dre );
                                    }
                                    else	//If we don't allow replication failure then we treat it as a normal error and rollback.
                                    {
                                        dp.appendCallException( dre );
                                    }
                                }
                                else
                                {
                                    if ( lbs[i].getAllowSaveFailure( ) )	//We handle the error by setting it to non-critical.
                                    {
                                        dre.setType( (byte) 1 );
                                        dp.appendCallException( dre );
                                    }
                                    else	//If we don't allow replication failure then we treat it as a normal error and rollback.
                                    {
                                        dp.appendCallException( dre );
                                    }
                                }

                            }
                        }
                    }

                }
                else if ( localRemoteEngine == null )	//At this point, the save or delete failed.
                {
                    DataResourceException dre = null;
                    if ( !( dp.getDispatchType( ).equals( DispatchType.LOCAL_DELETE ) || dp.getDispatchType( ).equals( DispatchType.DELETE ) ) )
                    {
                        dre = new DataResourceException( "No local or load balanced engines could be found to handle the save." );
                    }
                    else
                    {
                        dre = new DataResourceException( "No local or load balanced engines could be found to handle the delete." );
                    }
                    dp.appendCallException( dre );
                }
            }
        }
        return dp;
    }

    /**
     * @return The default Engine Initializer for this engine.  If null is returned,
     * then no default initializers are allowed and an exception will occur.
     * @param name is the name that is to be initialized.
     * @exception InitializeException is thrown when the default Engine Initializer
     * cannot be retrieved.
     */
    @Override
    protected EngineInitializer getDefaultEngineInitializer( String name ) throws InitializeException
    {
        // Defaults for a new engine come from a NetworkEngineInitializer with the given name. The
        // property accessors below cast getProperties to that type.
        NetworkEngineInitializer nei = new NetworkEngineInitializer( name );
        return nei;
    }

    /**
     * Sets the name of the NetworkEngine to send remote calls to that originated
     * by way of a remote NetworkEngine.  This is used to allow a forwarding
     * engine to pick up a dispatch packet from a remote engine
     * and then send it on to the engine with the object.  If no engine is
     * registered by this name, a new NetworkEngine with the name is created
     * when a proxy call is made.
     * <BR/><B><I>SUPPORTS BEAN PROPERTY</I></B>
     * @param value is the name of the Network proxy Engine.
     */
    public void setProxyNetworkEngineName( String value )
    {
        ( (NetworkEngineInitializer) getProperties( ) ).setProxyNetworkEngineName( value );
    }

    /**
     * Gets the name of the NetworkEngine to send remote calls to that originated
     * by way of a remote NetworkEngine.  This is used to allow a forwarding
     * engine to pick up a dispatch packet from a remote engine
     * and then send it on to the engine with the object.  If no engine is
     * registered by this name, a new NetworkEngine with the name is created
     * when a proxy call is made.
     * <BR/><B><I>SUPPORTS BEAN PROPERTY</I></B>
     * @return the name of the Network proxy Engine.
     */
    public String getProxyNetworkEngineName( )
    {
        return ( (NetworkEngineInitializer) getProperties( ) ).getProxyNetworkEngineName( );
    }

    /**
     * Sets the load balance engines to access remote objects.  Each pair binds
     * the name of a local engine to the load balance engines used to access the
     * remote objects for it.  Load balance engines that aren't registered are
     * started from their XML when the bindings are first used.
     * <BR/><B><I>SUPPORTS BEAN PROPERTY</I></B>
     * @param values is an array of pairs (name and values) of engines.  The name should
     * be the name of the local engine and the value should be a string array of load balance
     * engines to access the remote objects.  This value can be null.
     */
    public void setLoadBalancedEngines( StringPair[] values )
    {
        ( (NetworkEngineInitializer) getProperties( ) ).setLoadBalancedEngines( values );
    }

    /**
     * Gets the load balance engines to access remote objects.  Each pair binds
     * the name of a local engine to the load balance engines used to access the
     * remote objects for it.
     * <BR/><B><I>SUPPORTS BEAN PROPERTY</I></B>
     * @return is an array of pairs (name and values) of engines.  The name
     * should be the name of the local engine and the value should be a string array of
     * load balance engines to access the remote objects.  This value can be null.
     */
    public StringPair[] getLoadBalancedEngines( )
    {
        return( (NetworkEngineInitializer) getProperties( ) ).getLoadBalancedEngines( );
    }

    /**
     * Sets the protocol engines that this network engine supports.  The first
     * protocol engine in the array is used for calls that aren't sent through
     * a load balance engine.  Protocol engines that aren't registered are started
     * at initialization, or created as Large Buffer Protocol Engines when no XML
     * exists for them.
     * <BR/><B><I>SUPPORTS BEAN PROPERTY</I></B>
     * @param values is the array engine names of the protocol engines available.  The
     * format of the names should be as follows:
     * LARGE_BUFFER_PROTOCOL_ENGINE=HOST=&lt;host&gt;:&lt;port&gt;<BR/>
     * This format presents the type of engine, the host and the port.
     */
    public void setProtocolEngineNames( String[] values )
    {
        ( (NetworkEngineInitializer) getProperties( ) ).setProtocolEngineNames( values );
    }

    /**
     * Gets the protocol engines that this network engine supports.  The first
     * protocol engine in the array is used for calls that aren't sent through
     * a load balance engine.
     * <BR/><B><I>SUPPORTS BEAN PROPERTY</I></B>
     * @return is the array engine names of the protocol engines available.  The
     * format of the names should be as follows:
     * LARGE_BUFFER_PROTOCOL_ENGINE=HOST=&lt;host&gt;:&lt;port&gt;<BR/>
     * This format presents the type of engine, the host and the port.
     */
    public String[] getProtocolEngineNames( )
    {
        return ( (NetworkEngineInitializer) getProperties( ) ).getProtocolEngineNames( );
    }


    /**
     * Sets the load balance algorithm to use when choosing which load balance engines to call.
     * The possible values are "RANDOM" currently.  It defaults to RANDOM.
     * <BR/><B><I>SUPPORTS BEAN PROPERTY</I></B>
     * @param value is the load balance algorithm to use to choose load balance engines to use.
     */
    public void setLoadBalanceAlgorithm( String value )
    {
        ( (NetworkEngineInitializer) getProperties( ) ).setLoadBalanceAlgorithm( value );
    }

    /**
     * Gets the load balance algorithm to use when choosing which load balance engines to call.
     * The possible values are "RANDOM" currently.  It defaults to RANDOM.
     * <BR/><B><I>SUPPORTS BEAN PROPERTY</I></B>
     * @return the load balance algorithm to use to choose load balance engines to use.
     */
    public String getLoadBalanceAlgorithm( )
    {
        return ( (NetworkEngineInitializer) this.getProperties( ) ).getLoadBalanceAlgorithm( );
    }

    /**
     * Gets all of the matching load balanced engines that match the supplied
     * localEngine.  The method uses the internal cache for fast lookup of
     * remote engines.
     *
     * @param dp is the dispatch packet for the call to make.
     * @param localEngine is the engine on which the object to access existed.
     * This local engine name should have a valid key in the binding table.
     * @return is all of the load balance engines that match the supplied
     * local engine or null if no remote engines can be accessed.
     * @exception DataResourceException is thrown when the local engine is null,
     * when no remote engines are bound to it or when a bound engine isn't a
     * registered load balance engine.
     */
    public DistributedEngine[] getLoadBalancedRemoteEngines( DispatchPacket dp, DistributedEngine localEngine ) throws DataResourceException
    {
        return getLoadBalancedRemoteEngines( dp, localEngine, null );
    }

    /**
     * Get all of the load balance engines that match the supplied
     * localEngine.  The method uses the internal cache for fast lookup of
     * remote engines.  For saves and deletes only the engines that allow
     * them are returned.
     *
     * @param dp is the dispatch packet for the call to make.
     * @param localEngine is the engine on which the object to access existed.
     * This local engine name should have a valid key in the binding table.
     * @param engineNames is a list of engine names to ignore.
     * @return all of the load balance engines that match the supplied
     * local engine or null if no remote engines can be accessed.
     * @exception DataResourceException is thrown when the local engine is null,
     * when no remote engines are bound to it or when a bound engine isn't a
     * registered load balance engine.
     */
    public LoadBalanceEngine[] getLoadBalancedRemoteEngines( DispatchPacket dp, DistributedEngine localEngine, String[] engineNames ) throws DataResourceException
    {
        LoadBalanceEngine remoteEngines[] = new LoadBalanceEngine[0];

        if ( localEngine == null )
            throw new DataResourceException( "The supplied local Distributed Engine must not be null." );

        // The bindings are read into the cache once, on first use. Later calls to
        // setLoadBalancedEngines are not seen by this lookup. Bindings with no values are not
        // cached, so a local engine bound to nothing gets null here rather than an exception.
        if ( loadBalanceCache == null )
        {
            StringPair sp[] = getLoadBalancedEngines( );
            loadBalanceCache = new MemoryResource( );
            if ( sp != null )
            {
                for( int i = 0; i < sp.length; i++ )
                {
                    if ( sp[i] != null )
                    {
                        if ( sp[i].getValues( ) != null && sp[i].getValues( ).length > 0 )
                        {
                            loadBalanceCache.addObject( sp[i].getName( ), sp[i].getValues( ) );
                            //Start the load balance engines that aren't registered yet.
                            for( int j = 0; j < sp[i].getValues( ).length; j++ )
                            {
                                Engine eng = EngineRegistry.getEngine( sp[i].getValues( )[j] );
                                if ( eng == null )
                                {
                                    try
                                    {
                                        // Unregistered load balance engines are started from their
                                        // XML while the cache is built. Any start failure is
                                        // rethrown as a DataResourceException.
                                        XMLEngine.startEngineFromXML( sp[i].getValues( )[j] );
                                    }
                                    catch( InitializeException ie )
                                    {
                                        throw new DataResourceException( ie.getMessage( ), ie );
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        Object possibleEngines = loadBalanceCache.getObject( localEngine.getName( ) );

        if ( possibleEngines instanceof String[] )
        {
            String des[] = (String[]) possibleEngines;

            if ( des != null && des.length > 0 )
            {
                DispatchType dpt = dp.getDispatchType( );
                // A get yields at most one engine, picked among those holding the object, and
                // throws when none is picked. Saves and deletes yield every bound engine that
                // allows them. MULTIPLE_GET yields all bound engines. Other dispatch types yield
                // none.
                if ( dpt == DispatchType.LOCAL_GET || dpt == DispatchType.GET )
                {
                    String result = chooseLoadBalancedEngine( dp, des );
                    if ( result != null )
                    {
                        Engine eng = EngineRegistry.getEngine( result );
                        if ( eng instanceof LoadBalanceEngine )
                        {
                            LoadBalanceEngine remoteEngine = null;
                            remoteEngine = (LoadBalanceEngine) eng;
                            remoteEngines = new LoadBalanceEngine[1];
                            remoteEngines[0] = remoteEngine;
                        }
                        else if ( eng != null )
                        {
                            throw new DataResourceException( "The engine registered by the name of '" + result + "' is not a Distributed Engine." );
                        }
                        else
                        {
                            throw new DataResourceException( "There is no engine registered by the name of '" + result + "'." );
                        }
                    }
                    else
                    {
                        throw new DataResourceException( "There are no remote engines to access for '" + localEngine.getName( ) + "'." );
                    }
                }
                else if ( dpt == DispatchType.LOCAL_SAVE || dpt == DispatchType.SAVE || dpt == DispatchType.LOCAL_DELETE || dpt == DispatchType.DELETE )
                {
                    for( int i = 0; i < des.length; i++ )
                    {
                        String result = des[i];
                        if ( result != null )
                        {
                            Engine eng = EngineRegistry.getEngine( result );
                            if ( eng instanceof LoadBalanceEngine )
                            {
                                LoadBalanceEngine remoteEngine = null;
                                remoteEngine = (LoadBalanceEngine) eng;

                                if ( dpt == DispatchType.LOCAL_DELETE || dpt == DispatchType.DELETE )
                                {
                                    if ( remoteEngine.getAllowDeletes( ) )
                                    {
                                        remoteEngines = (LoadBalanceEngine[]) ArrayUtility.incrementArraySize( remoteEngines );
                                        remoteEngines[remoteEngines.length - 1] = remoteEngine;
                                    }
                                }
                                else
                                {
                                    if ( remoteEngine.getAllowSaves( ) )
                                    {
                                        remoteEngines = (LoadBalanceEngine[]) ArrayUtility.incrementArraySize( remoteEngines );
                                        remoteEngines[remoteEngines.length - 1] = remoteEngine;
                                    }
                                }
                            }
                            else if ( eng != null )
                            {
                                throw new DataResourceException( "The engine registered by the name of '" + result + "' is not a Distributed Engine." );
                            }
                            else
                            {
                                throw new DataResourceException( "There is no engine registered by the name of '" + result + "'." );
                            }
                        }
                    }
                }
                else if ( dpt == DispatchType.MULTIPLE_GET )
                {
                    //We go to all of the engines specified.
                    for( int i = 0; i < des.length; i++ )
                    {
                        String result = des[i];
                        if ( result != null )
                        {
                            Engine eng = EngineRegistry.getEngine( result );
                            if ( eng instanceof LoadBalanceEngine )
                            {
                                LoadBalanceEngine remoteEngine = null;
                                remoteEngine = (LoadBalanceEngine) eng;
                                remoteEngines = (LoadBalanceEngine[]) ArrayUtility.incrementArraySize( remoteEngines );
                                remoteEngines[remoteEngines.length - 1] = remoteEngine;
                            }
                            else
                            {
                                if ( eng != null )
                                    throw new DataResourceException( "The engine registered by the name of '" + result + "' is not a Distributed Engine." );
                                else
                                    throw new DataResourceException( "There is no engine registered by the name of '" + result + "'." );
                            }
                        }
                    }
                }
            }
            else	//throw exception.
            {
                throw new DataResourceException( "There are no remote engines to access for '" + localEngine.getName( ) + "'." );
            }
        }
        //Leave out the engines that are to be ignored.
        if ( engineNames != null )
        {
            for( int i = 0; i < remoteEngines.length; i++ )
            {
                for( int j = 0; j < engineNames.length; j++ )
                {
                    if ( engineNames[j] != null && engineNames[j].equals( remoteEngines[i].getName( ) ) )
                    {
                        // After a removal the next engine has shifted into index i, so i is
                        // stepped back to check it too.
                        remoteEngines = (LoadBalanceEngine[]) ArrayUtility.removeFromArray( remoteEngines, i );
                        i--;
                        break;
                    }
                }
            }
        }
        // An empty result is turned into null, so callers only test for null.
        if ( remoteEngines.length <= 0 )
            remoteEngines = null;
        return remoteEngines;
    }


    /**
     * Gets a load balance engine that matches the supplied
     * localEngine.  The method uses the internal cache for fast lookup of
     * remote engines.
     *
     * @param dp is the dispatch packet for the call to make.
     * @param localEngine is the engine on which the object to access existed.
     * This local engine name should have a valid key in the binding table.
     * @return is a load balance engine that match the supplied
     * local engine or null if no remote engines can be accessed.
     * @exception DataResourceException is thrown when the load balance engines
     * cannot be retrieved.
     */
    public DistributedEngine getLoadBalancedRemoteEngine( DispatchPacket dp, DistributedEngine localEngine ) throws DataResourceException
    {
        return getLoadBalancedRemoteEngine( dp, localEngine, null );
    }

    /**
     * Gets a load balance engine that matches the supplied
     * localEngine.  The method uses the internal cache for fast lookup of
     * remote engines.  For saves and deletes only engines that allow them
     * are considered.
     *
     * @param dp is the dispatch packet for the call to make.
     * @param localEngine is the engine on which the object to access existed.
     * This local engine name should have a valid key in the binding table.
     * @param engineNames is a list of engine names to ignore.
     * @return is a load balance engine that matches the supplied
     * local engine or null if no remote engines can be accessed.
     * @exception DataResourceException is thrown when the load balance engines
     * cannot be retrieved.
     */
    public LoadBalanceEngine getLoadBalancedRemoteEngine( DispatchPacket dp, DistributedEngine localEngine, String[] engineNames ) throws DataResourceException
    {
        LoadBalanceEngine remoteEngines[] = null;
        remoteEngines = getLoadBalancedRemoteEngines( dp, localEngine, engineNames );
        if ( remoteEngines != null && remoteEngines.length > 0 )
        {
            // The first engine left after the ignored names are removed.
            return remoteEngines[0];
        }
        return null;
    }


    /**
     * Finds a load balance engine to use from the list of supplied values.
     * @param dp is the DispatchPacket that defines all of the settings for
     * the call beng made.
     * @param values is the array of values of engines to choose the load
     * balance from.
     * @return the engine to send all calls of the dispatch packet to access,
     * null if no valid engine exists.
     */
    private String chooseLoadBalancedEngine( DispatchPacket dp, String[] values )
    {
        String value = null;

        if ( values != null && values.length > 0 )
        {
            DispatchType dpt = dp.getDispatchType( );
            //Go through the engines and remove the ones which don't have the object.
            if ( dpt == DispatchType.LOCAL_GET || dpt == DispatchType.GET )
            {
                for( int i = 0; i < values.length; i++ )
                {
                    Engine eng = EngineRegistry.getEngine( values[i] );
                    if ( eng instanceof LoadBalanceEngine )
                    {
                        LoadBalanceEngine lbe = (LoadBalanceEngine) eng;
                        try
                        {
                            // Engines that don't hold the object are removed; stepping i back
                            // keeps the shifted element from being skipped. An engine whose check
                            // fails is logged and stays a candidate, as does a name that isn't a
                            // load balance engine.
                            if ( !lbe.hasObject( dp.getObjectId( ) ) )
                            {
                                values = (String[]) ArrayUtility.removeFromArray( values, i );
                                i--;
                            }
                        }
                        catch( DataResourceException dre )
                        {
                            log( dre, "error" );
                        }
                    }
                }
            }

            if ( values != null && values.length > 0 )	//here these engines should be those with the object
            {
                //Randomly choose one of the engines for the load balanced
                //algorithm.
                String algorithm = getLoadBalanceAlgorithm( );
                // A missing algorithm means RANDOM, matched case-insensitively. Any other name
                // picks nothing, and the caller then throws because no remote engine can be
                // accessed.
                if ( algorithm == null )
                {
                    algorithm = "RANDOM";
                }
                if ( algorithm.equalsIgnoreCase( "RANDOM" ) )
                {
                    if ( values.length == 1 )
                    {
                        value = values[0];
                    }
                    else
                    {
                        SafeRandom sr = null;
                        sr = new SafeRandom( );
                        // The index is drawn between 0 and values.length - 1. A single candidate
                        // is returned directly without drawing.
                        int documentIndex = sr.getInt( 0, values.length - 1 );
                        value = values[documentIndex];
                    }
                }
            }
        }

        return value;
    }

    /**
     * @return the standard initializer for this engine or null if it cannot
     * be retrieved.
     */
    public static EngineInitializer getStaticInitializer( )
    {
        try
        {
            EngineInitializer ei = null;
            // Any BaseException while creating the engine or its initializer yields null instead
            // of an error.
            ei = (new NetworkEngine( )).getDefaultEngineInitializer( );
            return ei;
        }
        catch( BaseException ie )
        {
            //Return null when the initializer can't be created.
            return null;
        }
    }

    /**
     * @return the default Engine Initializer as an XML string for this engine
     * or null if it cannot be retrieved.
     */
    public static String getStaticInitializerString( )
    {
        try
        {
            EngineInitializer ei = null;
            ei = (new NetworkEngine( )).getDefaultEngineInitializer( );
            return XMLUtility.encode( ei );
        }
        catch( BaseException ie )
        {
            //Return null when the initializer can't be created.
            return null;
        }
    }

    /**
     * Calls the supplied network engine with the dispatch packet.  Errors of
     * saves and deletes are reported; critical ones roll back the transactions
     * of the call, otherwise the transactions are committed.
     *
     * @param dp is the DispatchPacket of the call to perform.
     * @param ne is the NetworkEngine to call.
     * @return the single result of the call, the array of results when there
     * are several, or null when there are none.
     * @exception DataResourceException is thrown when the engine or packet is
     * null, when a critical error occurred with a save or delete, or when a get
     * returned no results but exceptions.
     */
    public static Serializable callNetworkEngine( DispatchPacket dp, NetworkEngine ne ) throws DataResourceException
    {
        Serializable s = null;

        if ( ne == null )
            throw new DataResourceException( "A valid NetworkEngine must be supplied to call." );

        if ( dp == null )
            throw new DataResourceException( "A valid DispatchPacket must be supplied to call a Network Engine." );

        // Gets take the object id from a leading Id argument when none is set. Saves and deletes
        // take it only from a HierarchyObject whose id is a GUIDId. Otherwise it stays unset, and
        // call then looks for an engine that can save a new object, or throws for a delete.
        if ( ( ( dp.getDispatchType( ) == DispatchType.GET ) || ( dp.getDispatchType( ) == DispatchType.LOCAL_GET ) ) && ( dp.getObjectId( ) == null ) )
        {
            Serializable args[] = dp.getArguments( );
            if ( args != null && args.length > 0 )
            {
                if ( args[0] instanceof Id )
                {
                    dp.setObjectId( (Id) args[0] );
                }
            }
        }
        else if ( ( dp.getDispatchType( ) == DispatchType.SAVE ) || ( dp.getDispatchType( ) == DispatchType.LOCAL_SAVE ) || ( dp.getDispatchType( ) == DispatchType.DELETE ) || ( dp.getDispatchType( ) == DispatchType.LOCAL_DELETE ) )
        {
            Serializable args[] = dp.getArguments( );
            if ( args != null && args.length > 0 )
            {
                if ( args[0] instanceof HierarchyObject )
                {
                    HierarchyObject ho = (HierarchyObject) args[0];
                    Id id = ho.getId( );
                    if ( id instanceof GUIDId )
                    {
                        dp.setObjectId( id );
                    }
                }
            }
        }
        else if ( dp.getDispatchType( ) == DispatchType.MULTIPLE_GET )
        {
            Serializable args[] = dp.getArguments( );
            if ( args != null && args.length > 0 )
            {
                if ( args[0] instanceof Id )
                {
                    dp.setObjectId( (Id) args[0] );
                }
            }
        }

        DispatchPacket result = ne.call( dp );
        if ( result != null )
        {
            Serializable ss[] = result.getResults( );

            //We want to report save and delete errors.
            if ( ( dp.getDispatchType( ) == DispatchType.SAVE ) || ( dp.getDispatchType( ) == DispatchType.LOCAL_SAVE ) || ( dp.getDispatchType( ) == DispatchType.DELETE ) || ( dp.getDispatchType( ) == DispatchType.LOCAL_DELETE ) )
            {
                DataResourceException des[] = result.getCallExceptions( );
                if ( des != null && des.length > 0 )
                {
                    boolean criticalError = false;
                    StringBuffer sb = new StringBuffer( );
                    sb.append( des.length );
                    if ( des.length > 1 )
                        sb.append( " exceptions occurred: " );
                    else
                        sb.append( " exception occurred: " );
                    for( int i = 0; i < des.length; i++ )
                    {
                        sb.append( des[i].getMessage( ) );
                        sb.append( "\n" );
                        // One type 0 exception makes the whole call critical: every transaction on
                        // the packet is rolled back and the combined exception is thrown.
                        // Otherwise the exceptions are only logged and the transactions are
                        // committed below.
                        if ( des[i].getType( ) == 0 )
                            criticalError = true;
                    }
                    // The message joins all exceptions, for example "2 exceptions occurred:
                    // a\nb\n". The first exception is kept as the cause.
                    DataResourceException wrapped = new DataResourceException( sb.toString( ), des[0] );
                    // If there are transactions then
                    // rollback the transactions.
                    if ( criticalError )
                    {
                        DispatchTransaction dts[] = result.getTransactions( );
                        if ( dts != null )
                        {
                            for( int i = 0; i < dts.length; i++ )
                            {
                                if ( dts[i] != null )
                                {
                                    try
                                    {
                                        dts[i].rollback( );
                                    }
                                    catch( ThreadDeath tdd )
                                    {
                                        throw tdd;
                                    }
                                    catch( Throwable t )
                                    {
                                        DataResourceException de = new DataResourceException( "A dispatch transaction failed to rollback: " + t.getMessage( ), t );
                                        Engine.log( de );
                                    }
                                }
                            }
                        }
                        throw wrapped;
                    }
                    else
                    {
                        Engine.log( wrapped );
                    }
                }
            }
            // A single result is unwrapped. Several results are returned as the array itself,
            // which is Serializable.
            if ( ss != null && ss.length > 0 )
            {
                if ( ss != null && ss.length == 1 )
                {
                    s = ss[0];
                }
                else
                {
                    s = ss;
                }
            }
            else	//return results are null... check for exceptions.
            {
                // Only gets turn "no results but exceptions" into a thrown error. Other dispatch
                // types with no results return null and leave their exceptions unreported.
                if ( ( dp.getDispatchType( ) == DispatchType.GET ) || ( dp.getDispatchType( ) == DispatchType.LOCAL_GET ) )
                {
                    DataResourceException des[] = result.getCallExceptions( );
                    if ( des != null && des.length > 0 )
                    {
                        StringBuffer sb = new StringBuffer( );
                        sb.append( des.length );
                        if ( des.length > 1 )
                            sb.append( " exceptions occurred: " );
                        else
                            sb.append( " exception occurred: " );
                        for( int i = 0; i < des.length; i++ )
                        {
                            sb.append( des[i].getMessage( ) );
                            sb.append( "\n" );
                        }
                        DataResourceException wrapped = new DataResourceException( sb.toString( ), des[0] );
                        throw wrapped;
                    }
                }
            }
        }

        // If there are transactions then
        // commit the transactions.
        DispatchTransaction dts[] = result.getTransactions( );
        if ( dts != null )
        {
            for( int i = 0; i < dts.length; i++ )
            {
                if ( dts[i] != null )
                {
                    try
                    {
                        dts[i].commit( );
                    }
                    catch( ThreadDeath tdd )
                    {
                        throw tdd;
                    }
                    catch( Throwable t )
                    {
                        DataResourceException de = new DataResourceException( "A dispatch transaction failed to commit: " + t.getMessage( ), t );
                        Engine.log( de );
                    }
                }
            }
        }
        return s;
    }


    /**
     * @return the version of this engine.
     */
    public static String getVersion( )
    {
        return "1.0.2";
    }



    /**
     * @return the name of the license for this engine if the license is
     * different from the engine name.
     */
    @Override
    public String getLicenseName( )
    {
        return DEFAULT_NAME;
    }



}
