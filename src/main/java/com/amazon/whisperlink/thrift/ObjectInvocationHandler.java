/*
 * Base proxy handler that answers only methods declared on Object and rejects all others with
 * UnsupportedOperationException. invoke first checks the name and parameter types against Object's
 * declared methods, then dispatches by name to overridable hooks. The default hooks give identity
 * equality, a hash taken from the handler, a new proxy on the same handler for clone, and the
 * proxy's class name for toString.
 */
package com.amazon.whisperlink.thrift;

import com.amazon.whisperplay.thrift.TException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ObjectInvocationHandler implements InvocationHandler {
  private static final int MAGIC = 124;
  
  /**
   * The hash is taken from the handler plus a fixed offset, so proxies sharing one handler get
   * equal hashes while staying unequal under objEquals.
   */
  public int objHashCode(Object proxy) {
      // Default to hashcode for identity
      return hashCode() + MAGIC;
  }
  
  public boolean objEquals(Object proxy, Object other) {
      // Default to equality by identity
      return proxy == other; 
  }
  
  protected Object objClone(Object proxy) {
      // New proxy with the same interfaces and handler
      return Proxy.newProxyInstance(
              proxy.getClass().getClassLoader(),
              proxy.getClass().getInterfaces(),
              Proxy.getInvocationHandler(proxy));
  }
  
  public String objToString(Object proxy) {
      return proxy.getClass().getName();
  }
  
  protected void objFinalize(Object proxy) {
  }
  
  @Override
   public Object invoke(Object proxy, Method method, Object[] args) throws TException {
      String name = method.getName();
      Object retVal = null;
      try {
          // The lookup only confirms that Object declares this signature; a matching name outside
          // the handled five still throws below.
          Object.class.getDeclaredMethod(name, method.getParameterTypes());
      } catch (NoSuchMethodException e) {
          throw new UnsupportedOperationException("Bad Method Call:"+name);
      }

      if (name.equals("hashCode")) {
          retVal = objHashCode(proxy);
      } else if (name.equals("equals")) {
          retVal = objEquals(proxy, args[0]);
      } else if (name.equals("clone")) {
          retVal = objClone(proxy);
      } else if (name.equals("toString")) {
          retVal = objToString(proxy);
      } else if (name.equals("finalize")) {
          objFinalize(proxy);
      } else {
          throw new UnsupportedOperationException("Bad Method Call:"+name);
      }
      
      return retVal;
   }


}
