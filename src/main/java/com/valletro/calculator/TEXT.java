/*
 * Draws a text geometry whose string is either fixed or taken from a binding, with an optional
 * font. configure copies the text from parameter slot 5 and the font from slot 6 into a per-call
 * Context, and getText evaluates the binding each time it is called.
 */
package com.valletro.calculator;

import com.valletro.bind.Bindable;
import com.valletro.bind.BindingFactory;
import com.valletro.struc.DataSet;

import java.awt.Font;

/**
 * Geometry function drawing a text, given either directly or as a binding,
 * with an optional font.
 */
@FunctionDefinition(
      numberOfSources = 0,
      numberOfParameters = 6,
      argumentType = {
            Number.class, Number.class, Number.class, Number.class,
            Number.class, Object.class,
            Font.class },
      symbol = "TEXT",
      syncData = false)
public class TEXT extends EntityGeometryFunction<TEXT.Context> {

   // Holds the text binding and font for one drawing; the binding starts out null, so setText or
   // setTextBinding must run before getText.
   public static class Context extends GeometryFunction.GeometryContext {

      private Bindable<?, String> m_bindingExpr;
      private Font                m_fnt;

      Context() {
         super(TEXT.g_uniqueInstance);
      }

      public Font getFont() {
         return m_fnt;
      }

      public String getText() {
         return m_bindingExpr.get(null);
      }

      void setFont(Font f) {
         m_fnt = f;
      }

      /**
       * Wraps a literal string in a binding, so getText serves both cases through one path.
       */
      public void setText(String txt) {
         m_bindingExpr = BindingFactory.of(txt);
      }

      public void setTextBinding(Bindable<?, String> bindingExpr) {
         m_bindingExpr = bindingExpr;
      }
   }

   static TEXT g_uniqueInstance = new TEXT();

   // Only String and Bindable are accepted and anything else throws; a null text fails with
   // NullPointerException while the message is being built.
   private void configureText(Context fnc, Object text) {
      if (text instanceof String) {
         fnc.setText((String) text);
      } else if (text instanceof Bindable) {
         fnc.setTextBinding((Bindable<?, String>) text);
      } else {
         throw new IllegalArgumentException(
               "Unsupported text class:" + text + " <class>:" + text.getClass());
      }
   }

   // Packs the arguments behind a leading constant in the order configure reads them, so text
   // lands in slot 5 and font in slot 6, and executes with no sources.
   final DataSet<?> create(final int dx,
                           final double dy,
                           final int align,
                           final double angle,
                           final Object text,
                           final Font font) {
      return (DataSet<?>) super.execute(new Object[] {
            (short) 0x1388, dx, dy, align, angle, text, font
      }, null);
   }

   @Override
   public GeometryFunction<Context> getSingleton() {
      return g_uniqueInstance;
   }

   @Override
   public GeometryFunction<Context> getUniqueInstance() {
      return g_uniqueInstance;
   }

   @Override
   public void configure(Context fnc,
                         final Object parameters,
                         final DataSet<?>... sources) {
      super.configure(fnc, parameters, sources);
      Object[] args = (Object[]) parameters;
      configureText(fnc, args[5]);
      // The font is optional, and a six-element array leaves it null.
      if (args.length > 6) {
         fnc.setFont((Font) args[6]);
      }
   }

   @Override
   public TEXT.Context createContext() {
      return new Context();
   }
}
