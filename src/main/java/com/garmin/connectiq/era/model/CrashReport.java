/*
 * Models one crash report group as Jackson deserializes it from the server's JSON, with nested
 * types for a product entry and one backtrace frame. Jackson fills annotated fields directly and
 * calls setters such as setProducts and setExternalAppVersion, which take loosely typed JSON
 * values and turn them into arrays. The new and completed flags have no JSON mapping and start
 * false. compareByStatus orders reports by these flags, while equals and hashCode compare the data
 * fields and ignore both flags.
 */
package com.garmin.connectiq.era.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Objects;

public class CrashReport {
    /**
     * Pairs a device part number with the firmware versions a crash was seen on; setProducts
     * builds these when the server sends products as objects rather than plain strings.
     */
    public static class Product {

        public Product(String partNumber, String[] firmwareVersions) {
            this.mPartNumber = partNumber;
            this.mFirmwareVersions = firmwareVersions;
        }

        @JsonProperty("product")
        private String mPartNumber;

        @JsonProperty("firmwareVersions")
        private String[] mFirmwareVersions;

        public void setPartNumber(String partNumber) { this.mPartNumber = partNumber; }

        public void setFirmwareVersions(String[] firmwareVersions) { this.mFirmwareVersions = firmwareVersions; }

        public String getPartNumber() { return this.mPartNumber; }

        public String[] getFirmwareVersions() { return this.mFirmwareVersions; }

        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            Product product = (Product)o;
            // Arrays.equals compares the firmware lists element by element, so two instances built
            // from separately parsed arrays still compare equal.
            return Objects.equals(mPartNumber, product.mPartNumber)
              && Arrays.equals(mFirmwareVersions, product.mFirmwareVersions);
        }

        @Override
        public int hashCode() {
            // Combines the same two fields as equals, using the array's content hash so that equal
            // products hash alike.
            int result = Objects.hash(mPartNumber);
            result = 31 * result + Arrays.hashCode(mFirmwareVersions);
            return result;
        }
    }

    /**
     * One frame of the translated stack trace, with the file stored as a bare base name so that
     * frames print and sort compactly.
     */
    public static class Backtrace implements Comparable<Backtrace> {
        @JsonProperty("file")
        private String mFile;
        @JsonProperty("line")
        private int mLine;
        @JsonProperty("symbol")
        private String mSymbol;

        public void setFile(String file) {
            // Strips everything up to the last separator and everything from the first dot after
            // it. Example: source/Main.mc has its last slash at 6 and its dot at 11, giving
            // substring(7, 11) = Main. Backslashes are searched only when there is no slash; a
            // name with no dot keeps its full tail, and a.b.mc becomes a.
            int fileStartIndex = file.lastIndexOf('/');
            if (fileStartIndex == -1)
                fileStartIndex = file.lastIndexOf('\\');
            int fileExtensionStart = file.indexOf('.', fileStartIndex + 1);
            mFile = file.substring(
                fileStartIndex != -1 ? fileStartIndex + 1 : 0,
                fileExtensionStart != -1 ? fileExtensionStart : file.length()
            );
        }

        public void setLine(int line) {
            mLine = line;
        }

        public void setSymbol(String symbol) {
            mSymbol = symbol;
        }

        @Override
        public String toString() {
            // Prints as file.symbol:line, for example Main.onUpdate:42.
            StringBuilder builder = new StringBuilder();
            builder.append(mFile);
            builder.append('.');
            builder.append(mSymbol);
            builder.append(':');
            builder.append(mLine);
            return builder.toString();
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            Backtrace backtrace = (Backtrace)o;
            return mLine == backtrace.mLine && Objects.equals(mFile, backtrace.mFile) && Objects
              .equals(mSymbol, backtrace.mSymbol);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mFile, mLine, mSymbol);
        }

        @Override
        public int compareTo(Backtrace o) {
            // Orders by file, then symbol, then line. The file and symbol must be set, because
            // compareTo is called on them directly.
            int result = this.mFile.compareTo(o.mFile);
            if(result != 0) {
                return result;
            }
            result = this.mSymbol.compareTo(o.mSymbol);
            if(result != 0) {
                return result;
            }
            result = Integer.compare(this.mLine, o.mLine);
            if(result != 0) {
                return result;
            }
            return 0;
        }
    }
    @JsonProperty("errorName")
    private String mErrorName;
    @JsonProperty("firmwareVersions")
    private String[] mFirmwareVersions;
    @JsonProperty("firstOccurrence")
    private String mFirstOccurrence;
    @JsonProperty("lastOccurrence")
    private String mLastOccurrence;
    @JsonProperty("occurrenceCount")
    private int mOccurrenceCount;
    @JsonProperty("translatedBacktrace")
    private Backtrace[] mBacktrace;
    @JsonProperty("appVersions")
    private String[] mInternalAppVersions;
    @JsonProperty("externalAppVersions")
    private String[] mExternalAppVersions;
    @JsonProperty("products")
    private String[] mPartNumbers;
    private Product[] mProducts;
    @JsonProperty("details")
    private String mDetails;
    @JsonProperty("languageCodes")
    private String[] mLanguageCodes;

    /**
     * Local status flags with no JSON property; they start false in every deserialized report and
     * change only through setIsNew and setIsCompleted.
     */
    private boolean mNew = false;
    private boolean mCompleted = false;

    public String getErrorName() {
        return mErrorName;
    }

    public void setErrorName(String errorName) {
        mErrorName = errorName;
    }

    public String[] getFirmwareVersions() {
        return mFirmwareVersions;
    }

    public void setFirmwareVersions(String[] firmwareVersions) {
        mFirmwareVersions = firmwareVersions;
    }

    public String getFirstOccurrence() {
        return mFirstOccurrence;
    }

    public void setFirstOccurrence(String firstOccurrence) {
        mFirstOccurrence = firstOccurrence;
    }

    public String getLastOccurrence() {
        return mLastOccurrence;
    }

    public void setLastOccurrence(String lastOccurrence) {
        mLastOccurrence = lastOccurrence;
    }

    public int getOccurrenceCount() {
        return mOccurrenceCount;
    }

    public void setOccurrenceCount(int occurrenceCount) {
        mOccurrenceCount = occurrenceCount;
    }

    public Backtrace[] getBacktrace() {
        return mBacktrace;
    }

    public void setBacktrace(Backtrace[] backtrace) {
        mBacktrace = backtrace;
    }

    public String[] getInternalAppVersions() {
        return mInternalAppVersions;
    }

    public void setAppVersions(String[] appVersions) {
        mInternalAppVersions = appVersions;
    }

    public String[] getExternalAppVersions() {
        return mExternalAppVersions;
    }

    public void setExternalAppVersion(Object appVersions) {
        // Only a single string is taken, wrapped into a one-element array; any other value,
        // including null, leaves the field unchanged.
        if(appVersions instanceof String) {
            mExternalAppVersions = new String[1];
            mExternalAppVersions[0] = (String)appVersions;
        }
    }

    public String[] getPartNumbers() {
        return mPartNumbers;
    }

    public Product[] getProducts()  { return mProducts; }

    public void setProducts(Object[] products) {
        // The first element decides the shape of the whole array. Strings are copied into
        // mPartNumbers, while JSON objects, which Jackson delivers as LinkedHashMap into an Object
        // slot, become Product entries. An empty array leaves both fields null, and an element
        // whose type differs from the first makes the copy or the casts throw.
        if(products.length > 0) {

            if (products[0] instanceof String) {
                // Copying with String[].class gives the result a runtime type of String array
                // rather than Object array.
                mPartNumbers = Arrays.copyOf(products, products.length, String[].class);
            }
            else if (products[0] instanceof LinkedHashMap) {
                mProducts = new Product[products.length];

                for (int i = 0; i < products.length; ++i) {
                    LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) products[i];
                    String product = (String) map.get("product");
                    // Each map needs a product string and a firmwareVersions list, which Jackson
                    // reads as an ArrayList; the list is turned into a String array for the
                    // Product.
                    Object[] value = ((ArrayList<String>) map.get("firmwareVersions")).toArray();
                    String[] firmwareVersions = Arrays.copyOf(value, value.length, String[].class);
                    mProducts[i] = new Product(product, firmwareVersions);
                }
            }
        }
    }

    public String getDetails() {
        return mDetails;
    }

    public void setDetails(String details) {
        mDetails = details;
    }

    public String[] getLanguageCodes() {
        return mLanguageCodes;
    }

    public void setLanguageCodes(String[] languageCodes) {
        mLanguageCodes = languageCodes;
    }

    public boolean getIsNew() {
        return mNew;
    }

    public boolean getIsCompleted() {
        return mCompleted;
    }

    public void setIsNew(boolean isNew) {
        mNew = isNew;
    }

    public void setIsCompleted(boolean completed) {
        mCompleted = completed;
    }

    /**
     * Status order used for sorting. A new report sorts before a non-new one, and among reports
     * with the same new flag the completed ones come last. Reports with identical flags compare
     * as 0.
     */
    public int compareByStatus(CrashReport other) {
        // Example: a new, completed report compared with a new, open one has the same new flag, so
        // the completed check returns 1 and the completed report sorts after.
        if(mNew == other.mNew && mCompleted == other.mCompleted) {
            return 0;
        } else if(mNew && !other.mNew) {
            return -1;
        } else if(other.mNew && !mNew) {
            return 1;
        } else if(mCompleted) {
            return 1;
        } else if(other.mCompleted) {
            return -1;
        }

        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        CrashReport that = (CrashReport)o;
        // Arrays are compared by content with Arrays.equals, and mNew and mCompleted are left out,
        // so the same report with different status flags counts as equal.
        return mOccurrenceCount == that.mOccurrenceCount && Objects.equals(mErrorName, that.mErrorName)
          && Arrays.equals(mFirmwareVersions, that.mFirmwareVersions) && Objects
          .equals(mFirstOccurrence, that.mFirstOccurrence) && Objects.equals(mLastOccurrence, that.mLastOccurrence)
          && Arrays.equals(mBacktrace, that.mBacktrace) && Arrays.equals(mInternalAppVersions, that.mInternalAppVersions)
                && Arrays.equals(mPartNumbers, that.mPartNumbers)
          && Objects.equals(mDetails, that.mDetails) && Arrays.equals(mLanguageCodes, that.mLanguageCodes)
        && Arrays.equals(mProducts, that.mProducts)
          && Arrays.equals(mExternalAppVersions, that.mExternalAppVersions);
    }

    @Override
    public int hashCode() {
        // Folds in the same fields that equals compares, hashing arrays by content so that equal
        // reports hash alike.
        int result = Objects.hash(mErrorName, mFirstOccurrence, mLastOccurrence, mOccurrenceCount, mDetails);
        result = 31 * result + Arrays.hashCode(mFirmwareVersions);
        result = 31 * result + Arrays.hashCode(mBacktrace);
        result = 31 * result + Arrays.hashCode(mInternalAppVersions);
        result = 31 * result + Arrays.hashCode(mExternalAppVersions);
        result = 31 * result + Arrays.hashCode(mPartNumbers);
        result = 31 * result + Arrays.hashCode(mProducts);
        result = 31 * result + Arrays.hashCode(mLanguageCodes);
        return result;
    }
}
