package com.pelvatix.util.eventing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Short wrapper around {@link Method#invoke(Object, Object[]) }
 *
 * This will own the single {@link Object} which has the listener
 * state attached to it.
 */
class PipeAction
{
    private final Object target;
    private final Method action;
    /**
     * Creates a new wrapper
     *
     * @param target the object which is the target
     * @param action the target action
     *
     * @throws NullPointerException if action is null
     *
     */
    public PipeAction(Object target, Method action) {
      this.target = target;
      this.action = action;
      // Making the method accessible here lets invoke avoid IllegalAccessException for non-public
      // declaring classes.
      action.setAccessible(true);
    }

    /**
     * Invokes the action on the target object
     *
     * @param event the target object (cast not guarenteed)
     */
    public void invoke(Object event) throws InvocationTargetException {
      try {
        // The event is passed as the only argument; a method taking another number of parameters
        // is rejected.
        action.invoke(target, event);
      } catch(IllegalArgumentException e) {
        e.printStackTrace();
        throw new RuntimeException("Method argument(s) rejected",e);
      } catch(IllegalAccessException e) {
        e.printStackTrace();
        throw new RuntimeException("Method isn't accessible", e);
      }
    }

    @Override
    public String toString() {
      return "[wrapper "+action+"]";
     }


    @Override
    public int hashCode() {
      // Uses the target's identity hash to agree with equals, which compares targets by reference.
      return (this.action.hashCode()+29) * 29 + System.identityHashCode(target);
    }

    @Override
    public boolean equals(Object obj) {
      boolean result = false;

      if ( obj instanceof PipeAction ) {
        PipeAction that = (PipeAction)obj;
        // Targets compare by identity, so two equal but distinct objects give different actions.
        result = this.target == that.target && this.action.equals(that.action);
      }

      return result;
    }

    public Object getTarget(){
      return target;
    }

    public Method getMethod(){
      return action;
    }

}
