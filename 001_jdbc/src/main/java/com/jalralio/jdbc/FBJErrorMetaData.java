/*
 * Turns a server error report into JDBC exceptions and warnings. setErrorMessage, or the
 * one-argument constructor, fills a list of FBJErrorMessage entries. errorMessageAtIndex formats
 * each entry with message templates keyed by error code, which both constructors load from a
 * bundled resource. Only those two create the list, so one of them must run before the counting
 * and chain methods. getWarnings removes the warnings it returns, so calling it before
 * getExceptionChain keeps them out of the exception chain.
 */
package com.jalralio.jdbc;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Hashtable;
import java.util.Vector;

class FBJErrorMetaData
{
    private Vector errorMessages;
    /**
     * Keyed by the error code string; a later record with the same code replaces an earlier one.
     */
    private Hashtable templates;
    

    protected FBJErrorMetaData(String msg)
    {
        loadTemplates();
        errorMessages = new Vector();
        errorMessages.addElement(new FBJErrorMessage(msg, "CO", null));
    }
    
    protected FBJErrorMetaData()
    {
        loadTemplates();
    }

    // Parses a list of (code, type, "info") entries, or a plain "emsg=" message
    protected FBJErrorMetaData setErrorMessage(String msg)
    {
        errorMessages = new Vector();
        if(!msg.startsWith("emsg="))
        {
            int j = 0;
            do
            {
                // Trace for ((12, E, "a"), (13, W, "")): the first pass steps j past both '(' to
                // the code and reads code 12 up to the comma. Type E lies between ", " and the
                // next comma, and info a lies between the quotes. j then lands on the ',' after
                // ')', which is stepped over, and the next pass skips the space and '(' the same
                // way. The empty quotes give a null info, and the closing ')' ends the loop.
                j++;
                if(msg.charAt(j) == '(')
                {
                    j++;
                }
                int k = msg.indexOf(',', j);
                String code = msg.substring(j, k);
                String errorType = msg.substring(k + 2, j = msg.indexOf(',', k + 2));
                k = msg.indexOf('"', j + 3);
                // Moves past quotes preceded by a backslash, so an escaped quote stays inside the
                // info; the backslashes are kept in the stored text.
                for(; msg.charAt(k - 1) == '\\'; k = msg.indexOf('"', k + 1));
                String info;
                if(k == j + 3)
                {
                    info = null;
                } else
                {
                    info = msg.substring(j + 3, k);
                }
                j = k + 2;
                errorMessages.addElement(new FBJErrorMessage(code, errorType, info));
                if(j < msg.length() && msg.charAt(j) != ')')
                {
                    j++;
                } else
                {
                    return this;
                }
            } while(true);
        }
        // Everything after the 5-character prefix becomes the code, with type CO and no info, so
        // the whole text shows in the message.
        errorMessages.addElement(new FBJErrorMessage(msg.substring(5), "CO", null));
        return this;
    }

    
    protected int errorCount()
    {
        return errorMessages.size();
    }

    private void loadTemplates()
    {
        // Any exception while loading is swallowed by the empty catch, leaving templates null or
        // holding only the records read so far; errorMessageAtIndex handles both.
        try(InputStream is = FBJErrorMetaData.class.getResourceAsStream("/com/jalralio/resources/FBSQLErrors.array"))
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            templates = new Hashtable(550, 10F);
            br.readLine();
            String line;
            String classCode = null;
            // Each record spans six lines: one skipped by the loop test, then the class code,
            // error code, message and subclass code, then one skipped at the end. The header line
            // is skipped once before the loop. Each value starts two characters after the first
            // '=' at or after a fixed index and ends before the next ';'.
            while((line = br.readLine()) != null && (line = br.readLine()) != null) 
            {
                int i = line.indexOf('=', 14) + 2;
                classCode = line.substring(i, line.indexOf(';', i));
                if((line = br.readLine()) == null)
                {
                    return;
                }
                int j = line.indexOf('=', 21) + 2;
                String code = line.substring(j, line.indexOf(';', j));
                if((line = br.readLine()) == null)
                {
                    return;
                }
                int k = line.indexOf('=', 16) + 2;
                String message = line.substring(k, line.indexOf(';', k));
                if((line = br.readLine()) == null)
                {
                    return;
                }
                int l = line.indexOf('=', 17) + 2;
                String subclassCode = line.substring(l, line.indexOf(';', l));
                FBJErrorMessageTemplate errormessagetemplate = new FBJErrorMessageTemplate(classCode, subclassCode, message);
                templates.put(code, errormessagetemplate);
                br.readLine();
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * The message reads "type code. text." with only the first "%@" replaced by the info. Without
     * a matching template, or when the code number is not below the template count, it reads
     * "Error code N." and the SQLState is "". A plain message, whose code is its text, reads
     * "Error code text." with the vendor code 0.
     */
    private SQLException errorMessageAtIndex(int i)
    {
        FBJErrorMessage errormessage = (FBJErrorMessage)errorMessages.elementAt(i);
        // Non-numeric codes, such as a plain message's text, get vendor code 0 instead of going
        // through getCodeNum.
        int codeNum = errormessage.getCode().matches("\\d+") ? errormessage.getCodeNum() : 0;
        StringBuffer stringbuffer = new StringBuffer(70);
        FBJErrorMessageTemplate errormessagetemplate = null;
        if(templates == null || codeNum >= templates.size() || templates.get(errormessage.getCode()) == null)
        {
            stringbuffer.append("Error code ").append(errormessage.getCode()).append('.');
        } else
        {
            errormessagetemplate = (FBJErrorMessageTemplate)templates.get(errormessage.getCode());
            int j = errormessagetemplate.getMessage().indexOf("%@");
            if(errormessage.getInfo() != null && j != -1)
            {
                stringbuffer.append(errormessage.getErrorType()).append(' ').append(errormessage.getCode()).append('.').append(' ').append(errormessagetemplate.getMessage().substring(0, j)).append(errormessage.getInfo()).append(errormessagetemplate.getMessage().substring(j + 2)).append('.');
            } else
            {
                stringbuffer.append(errormessage.getErrorType()).append(' ').append(errormessage.getCode()).append('.').append(' ').append(errormessagetemplate.getMessage()).append('.');
            }
        }
        return new SQLException(stringbuffer.toString(), errormessagetemplate == null ? "" : errormessagetemplate.getSQLState(), codeNum);
    }

        
    /**
     * Walks from the end, so removing entry i leaves the indices still to visit unchanged.
     * setNextWarning appends to the chain's end, so the chain runs from the last stored warning to
     * the first: warnings at indices 1 and 3 give 3, then 1. Each warning carries only the
     * formatted message, with no SQLState or vendor code, and null is returned when there are
     * none.
     */
    protected SQLWarning getWarnings()
    {
        SQLWarning sqlwarning = null;

        for(int i = errorMessages.size() - 1; i >= 0; i--)
        {
            if(((FBJErrorMessage)errorMessages.elementAt(i)).isWarning())
            {
                if(sqlwarning == null)
                {
                    sqlwarning = new SQLWarning(errorMessageAtIndex(i).getMessage());
                } else
                {
                    sqlwarning.setNextWarning(new SQLWarning(errorMessageAtIndex(i).getMessage()));
                }
            
errorMessages.removeElementAt(i);
            }
        }

        return sqlwarning;
    }
        
    /**
     * Walks from the end and puts each new exception in front of the chain built so far, so the
     * head is entry 0 and the chain follows storage order. An empty list gives null, and warnings
     * are included unless getWarnings removed them first.
     */
    protected SQLException getExceptionChain()
    {
        SQLException sqlexception = null;
        for(int i = errorMessages.size() - 1; i >= 0; i--)
        {
            if(sqlexception == null)
            {
                sqlexception = errorMessageAtIndex(i);
                continue;
            }
            SQLException sqlexception2 = errorMessageAtIndex(i);
            sqlexception2.setNextException(sqlexception);
            sqlexception = sqlexception2;
        }
        return sqlexception;
    }
    
}
