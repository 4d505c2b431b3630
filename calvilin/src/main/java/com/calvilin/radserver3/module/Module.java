/*
 * Turns a module name into a loaded class and, optionally, a live instance through reflection,
 * resolving short names against the package of the runtime class. test only checks that a class
 * can be loaded. getInstance builds the implementation class name, picks a constructor by argument
 * type and turns reflection failures into RADIUSServerException messages that name the module and
 * the argument type. The owner-taking constructor records a constructor signature that getInstance
 * tries when no argument is given.
 */
package com.calvilin.radserver3.module;

import com.calvilin.radserver3.RADIUSServerException;
import com.calvilin.radserver3.ServerContext;
import com.calvilin.radserver3.radutil.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Loads module implementations by name using reflection.
 */
public class Module
   {
   /**
    * Package of the runtime class, so a subclass resolves names against its own package; null when
    * getPackage returns null, in which case names must already be fully qualified.
    */
   private String packageName;
   ServerContext owner;
   /**
    * Set only by the ServerContext constructor to the owner's runtime class, so a module
    * constructor must declare exactly that type to be picked.
    */
   private Class[] constructorParamTypes;
   private Object[] constructorArgs;

   public Module()
      {
      java.lang.Package p = getClass().getPackage();
      if (p != null)
         packageName = p.getName();
      else
         packageName = null;
      }

   public Module(ServerContext owner)
      {
      this();
      this.owner = owner;
      constructorParamTypes = new Class[1];
      constructorParamTypes[0] = owner.getClass();
      constructorArgs = new Object[] { owner };
      }

   /**
    * @param impl
    *           This is the implementation to test for
    * @return true if the implementation loads correctly
    */
   public final boolean test(String impl)
      {
      String qualifiedImplName;
      // A dot marks the name as already qualified; otherwise, with this class not subclassed,
      // 'LEAPCLIENT' becomes com.calvilin.radserver3.module.LEAPCLIENT.
      if (impl.indexOf(".") >= 0)
         qualifiedImplName = impl;
      else if (packageName == null)
         return false;
      else
         qualifiedImplName = new StringBuffer().append(packageName).append(".").append(impl).toString();
      try
         {
         // Loading is the whole test; any Exception while loading, such as a missing class,
         // reports false rather than propagating.
         Class.forName(qualifiedImplName);
         return true;
         }
      catch (Exception e)
         {
         return false;
         }
      }

   /**
    * @param moduleName
    *           The module name
    * @param arg
    *           The constructor argument, or <code>null</code>
    * @return An instance of the module specified by moduleName, or <code>null</code> if there is no such module.
    * @throws RADIUSServerException
    *            If a suitable constructor cannot be found or invoked
    */
   public final Object getInstance(String moduleName, Object arg) throws RADIUSServerException
      {
      Constructor constructor = null;
      String qualifiedImplName;
      // Builds package.lower.UPPERImpl: from this package, 'leap' resolves to
      // com.calvilin.radserver3.module.leap.LEAPImpl.
      if (packageName != null)
         qualifiedImplName = new StringBuffer().append(packageName).append(".").append(moduleName.toLowerCase()).append(".")
               .append(moduleName.toUpperCase()).append("Impl").toString();
      else
         qualifiedImplName = moduleName;
      Class c;
      try
         {
         c = Class.forName(qualifiedImplName);
         }
      catch (Exception e)
         {
         // An unknown module is not an error; the caller gets null.
         return null;
         }
      try
         {
         if (arg != null)
            {
            // getDeclaredConstructor matches parameter types exactly, so the constructor must
            // declare the argument's runtime class, not a supertype or interface; otherwise
            // NoSuchMethodException becomes a RADIUSServerException below.
            constructor = c.getDeclaredConstructor(new Class[] { arg.getClass() });
            return constructor.newInstance(new Object[] { arg });
            }
         else if (constructorParamTypes != null)
            {
            try
               {
               // A missing owner constructor is tolerated and falls through to the no-argument
               // constructor.
               constructor = c.getDeclaredConstructor(constructorParamTypes);
               return constructor.newInstance(constructorArgs);
               }
            catch (NoSuchMethodException e)
               { // And continue ...
               }
            }
         return c.newInstance();
         }
      catch (InstantiationException e)
         {
         String m = new StringBuffer().append("Module ").append(moduleName).append(": Cannot instantiate ")
               .append(c.getName()).toString();
         if (arg != null)
            m = new StringBuffer().append(m).append(" (").append(arg.getClass().getName()).append(")").toString();
         throw new RADIUSServerException(m);
         }
      catch (IllegalArgumentException e)
         {
         String m = new StringBuffer().append("Module ").append(moduleName).append(": Incorrect argument to ")
               .append(c.getName()).toString();
         if (arg != null)
            m = new StringBuffer().append(m).append("(").append(arg.getClass().getName()).append(")").toString();
         throw new RADIUSServerException(m);
         }
      catch (InvocationTargetException e)
         {
         String m = new StringBuffer().append("Module ").append(moduleName).append(": Cannot invoke ")
               .append(c.getName()).toString();
         if (arg != null)
            m = new StringBuffer().append(m).append("(").append(arg.getClass().getName()).append(")").toString();
         // The exception thrown inside the module's constructor is dumped into the message so the
         // real cause is kept.
         Throwable cause = e.getTargetException();
         String causeString = Util.dumpStack(cause);
         String fullMessage = new StringBuffer().append(m).append("\nCaused by ").append(causeString).toString();
         throw new RADIUSServerException(fullMessage);
         }
      catch (IllegalAccessException e)
         {
         String m = new StringBuffer().append("Module ").append(moduleName).append(": Cannot access ")
               .append(c.getName()).toString();
         if (arg != null)
            m = new StringBuffer().append(m).append("(").append(arg.getClass().getName()).append(")").toString();
         m = new StringBuffer().append(m).append(" - it may not be public.").toString();
         throw new RADIUSServerException(m);
         }
      catch (NoSuchMethodException e)
         {
         String m = new StringBuffer().append("Module ").append(moduleName).append(": Cannot find ")
               .append(c.getName()).toString();
         if (arg != null)
            m = new StringBuffer().append(m).append(" (").append(arg.getClass().getName()).append(")").toString();
         m = new StringBuffer().append(m).append(" - no such constructor.").toString();
         throw new RADIUSServerException(m);
         }
      }
   }
